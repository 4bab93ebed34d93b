// Stand-in for the release server, not part of the apps: https on 127.0.0.1:443 with the certificate given at its start.
// Its socket.io namespace /updates announces the APK given at its start as "app:release" (version, versionCode, and the
// sha256 and size of the file as it was at the start), and GET /app serves the file as it is on disk.
// Usage: node stubs/release.js APK VERSION VERSIONCODE TLS_KEY TLS_CERT
const https = require('https'), fs = require('fs'), crypto = require('crypto'), { Server } = require('socket.io');
const [apk, version, versionCode, key, cert] = process.argv.slice(2);
const data = fs.readFileSync(apk);
const release = { version, versionCode: Number(versionCode), sha256: crypto.createHash('sha256').update(data).digest('hex'), size: data.length,
  downloadUrl: 'https://updates.example/app' };

const server = https.createServer({ key: fs.readFileSync(key), cert: fs.readFileSync(cert) }, (req, res) => {
  if (req.url !== '/app') { res.writeHead(404).end(); return; }
  const body = fs.readFileSync(apk); res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': body.length }).end(body);
});
new Server(server).of('/updates').on('connection', (socket) => socket.emit('app:release', release));
server.listen(443, '127.0.0.1');
