/*
 * Flag that MainActivity sets on resume and clears on pause.
 */
package br.com.zenmeza.control;

public final class AppVisibility {
 public static volatile boolean visible;
}
