// Stand-in for the monitored servers' metrics agent, not part of the apps: a socket.io server on loopback whose
// namespace /metrics admits a handshake with auth apiKey equal to the key given at its start ("Unauthorized" else)
// and sends this machine's real figures as "metrics" events, at once and every 3 s. Usage: node stubs/agent.js PORT KEY
const os = require('os'), fs = require('fs'), http = require('http'), { execFileSync } = require('child_process');
const { Server } = require('socket.io');
const [port, key] = process.argv.slice(2);

let last = os.cpus().map((core) => core.times);
function cpu() { // busy share of all cores since the last reading
  const now = os.cpus().map((core) => core.times); let idle = 0, total = 0;
  now.forEach((times, i) => { for (const k in times) total += times[k] - last[i][k]; idle += times.idle - last[i].idle; });
  last = now; return total ? 100 * (1 - idle / total) : 0;
}
function metrics() {
  const info = {}; for (const line of fs.readFileSync('/proc/meminfo', 'utf8').split('\n')) { const [k, v] = line.split(':'); if (v) info[k] = parseInt(v) * 1024; }
  const filesystems = execFileSync('df', ['-P']).toString().trim().split('\n').slice(1).map((line) => line.split(/\s+/))
    .map((f) => ({ fs: f[0], mount: f[5], use: parseFloat(f[4]) || 0 }));
  const interfaces = Object.entries(os.networkInterfaces()).map(([iface, addresses]) => ({ iface,
    ip4: (addresses.find((a) => a.family === 'IPv4') || {}).address || '', ip6: (addresses.find((a) => a.family === 'IPv6') || {}).address || '',
    internal: addresses.every((a) => a.internal) }));
  return { cpu: { usagePercent: cpu() }, memory: { total: info.MemTotal, active: info.MemTotal - info.MemAvailable, used: info.MemTotal - info.MemFree },
    storage: { filesystems }, network: { interfaces } };
}

const server = http.createServer(), io = new Server(server);
io.of('/metrics').use((socket, next) => next(socket.handshake.auth.apiKey === key ? undefined : new Error('Unauthorized')))
  .on('connection', (socket) => { socket.emit('metrics', metrics()); const timer = setInterval(() => socket.emit('metrics', metrics()), 3000); socket.on('disconnect', () => clearInterval(timer)); });
server.listen(Number(port), '127.0.0.1');
