// Socket.IO test peer: node server.js [port]  (port 0 or none = a free port). Listens on
// 127.0.0.1 only, prints "listening <port>", then one line per event it receives. It answers
// "ping2" with "pong2" (same payload) and "bye" by closing the client's connection.
const { Server } = require("socket.io");
const http = require("http").createServer();
const io = new Server(http);
io.on("connection", (s) => {
  console.log("connected " + s.id);
  s.onAny((event, ...args) => console.log("got " + event + " " + JSON.stringify(args)));
  s.on("ping2", (m) => s.emit("pong2", m));
  s.on("bye", () => s.disconnect(true));
  s.on("disconnect", (why) => console.log("disconnected " + why));
});
http.listen(Number(process.argv[2] || 0), "127.0.0.1", () => console.log("listening " + http.address().port));
