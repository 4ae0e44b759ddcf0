// Stand-in for the app's server (REST + Socket.IO). The real server can't be had, so this small
// replacement does the real work for every path and socket event the app's callers use, with all
// state in memory. Written from the app's callers only (data/*Repository.kt, network/*.kt,
// data/SquareChatSocketClient.kt). One process, one port for REST and Socket.IO.
//   PORT        port to listen on (0 or unset = a free one); prints "STUB_SERVER_LISTENING port=<n>"
//   STUB_SEED   seed file to load instead of ./seed.json
// Mails the real server would send are printed as "MAIL to=<email> code=<code>" on stdout.
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

// ---------------------------------------------------------------------------------------------
// Seed and in-memory state
// ---------------------------------------------------------------------------------------------
const seed = JSON.parse(fs.readFileSync(process.env.STUB_SEED || path.join(__dirname, 'seed.json'), 'utf8'));

const MOD_ROLES = ['owner', 'admin', 'moderator', 'mod'];
const RANK = { owner: 4, admin: 3, moderator: 2, mod: 2, user: 1 };
const CODE_TTL_MS = 15 * 60 * 1000;
const MAX_TEXT = 1000;

const accounts = new Map(); // lower username -> account
const sessions = new Map(); // token -> { token, username, world, audience, role }
const currentToken = new Map(); // lower username -> its one live session token
const replacedTokens = new Set(); // tokens ended by a newer login
const emailCodes = new Map(); // lower email -> { code, expires }
const resetCodes = new Map(); // lower username -> { code, expires }
const ownerTokens = new Map(); // owner panel token -> lower username
const pushRegistrations = new Map(); // deviceId -> registration
const crashReports = [];
const bans = new Map(); // "world|roomId" -> Map(lower username -> { until (0 = permanent), by, reason })
const locks = new Map(); // "world|roomId" -> locked until (ms)
const lobbyHistory = new Map(); // "world|audience" -> [message]
const maintenance = { enabled: false, enabledAt: 0, enabledBy: '', updatedAt: 0 };
let seq = 0;

// Rooms per world: id, name (NL), nameEn, capacity.
const worlds = {};
for (const w of ['nl', 'en']) {
  worlds[w] = ((seed.worlds && seed.worlds[w] && seed.worlds[w].rooms) || []).map((r) => ({
    id: String(r.id), name: String(r.name), nameEn: String(r.nameEn || r.name), capacity: Math.max(1, Number(r.capacity) || 20),
  }));
}

const log = (...args) => console.error('[stub-server]', ...args); // stdout is kept for the lines tests read
const lower = (v) => String(v == null ? '' : v).trim().toLowerCase();
const normWorld = (v) => (lower(v) === 'en' ? 'en' : 'nl');
const t = (world, nl, en) => (world === 'en' ? en : nl);
const newToken = () => crypto.randomBytes(24).toString('hex');
const newCode = () => String(crypto.randomInt(0, 1000000)).padStart(6, '0');
const isMod = (role) => MOD_ROLES.includes(lower(role));

// Birthdates are kept as typed ("31-12-2000"); dd-mm-yyyy, dd/mm/yyyy, dd.mm.yyyy and yyyy-mm-dd
// are understood.
function parseBirthdate(text) {
  const s = String(text || '').trim();
  let m = s.match(/^(\d{1,2})[-/.](\d{1,2})[-/.](\d{4})$/);
  let d, mo, y;
  if (m) [d, mo, y] = [Number(m[1]), Number(m[2]), Number(m[3])];
  else if ((m = s.match(/^(\d{4})-(\d{1,2})-(\d{1,2})$/))) [y, mo, d] = [Number(m[1]), Number(m[2]), Number(m[3])];
  else return null;
  const date = new Date(Date.UTC(y, mo - 1, d));
  if (date.getUTCFullYear() !== y || date.getUTCMonth() !== mo - 1 || date.getUTCDate() !== d) return null;
  return { y, mo, d, date };
}

function ageOf(b) {
  const now = new Date();
  let age = now.getUTCFullYear() - b.y;
  if (now.getUTCMonth() + 1 < b.mo || (now.getUTCMonth() + 1 === b.mo && now.getUTCDate() < b.d)) age -= 1;
  return age;
}

function audienceOf(account) {
  const b = parseBirthdate(account.birthdate);
  return b && ageOf(b) >= 18 ? 'adult' : 'teen';
}

function addAccount(a) {
  const account = {
    username: String(a.username).trim(), password: String(a.password), email: String(a.email || '').trim(),
    birthdate: String(a.birthdate || '').trim(), gender: String(a.gender || ''), role: lower(a.role) || 'user',
    world: a.world ? normWorld(a.world) : null, // null: listed in both worlds
    newsletter: !!a.newsletter, needsBirthdateConfirmation: !!a.needsBirthdateConfirmation,
  };
  accounts.set(lower(account.username), account);
  return account;
}
(seed.accounts || []).forEach(addAccount);

function findAccount(identifier) {
  const key = lower(identifier);
  if (!key) return null;
  if (accounts.has(key)) return accounts.get(key);
  for (const a of accounts.values()) if (lower(a.email) === key) return a;
  return null;
}

const maintenanceMessage = () => seed.maintenanceMessage || 'SquareChat is tijdelijk gesloten voor onderhoud.';
const maintenanceState = () => ({ ...maintenance, message: maintenance.enabled ? maintenanceMessage() : '' });

function tokenError(token, world) {
  if (token && replacedTokens.has(token)) {
    return t(world, 'Sessie vervangen: dit account is op een ander apparaat ingelogd.',
      'Session replaced: this account logged in on another device.');
  }
  return t(world, 'Ongeldig token. Log opnieuw in.', 'Invalid token. Please log in again.');
}

// ---------------------------------------------------------------------------------------------
// Rooms
// ---------------------------------------------------------------------------------------------
function findRoom(world, key) {
  const k = lower(key);
  if (!k) return null;
  const list = worlds[world] || [];
  return list.find((r) => lower(r.id) === k) || list.find((r) => lower(r.name) === k || lower(r.nameEn) === k) || null;
}

const roomName = (world, room) => (world === 'en' ? room.nameEn : room.name);
const roomKey = (world, roomId) => `${world}|${roomId}`; // bans and locks
// One room instance per world, room and audience, so teens and adults never share a room.
const instanceKey = (world, roomId, audience) => `${world}|${roomId}|${audience}`;
const allSockets = () => [...io.sockets.sockets.values()];
const roomSockets = (key) => allSockets().filter((s) => s.data.room && s.data.room.key === key);

function roomUsers(key) {
  const seen = new Map();
  for (const s of roomSockets(key)) {
    const u = lower(s.data.username);
    if (!seen.has(u)) {
      const a = accounts.get(u);
      seen.set(u, { username: a ? a.username : s.data.username, role: s.data.role || 'user', ghost: false, gender: a ? a.gender : '' });
    }
  }
  return [...seen.values()];
}

const roomCount = (world, roomId, audience) => roomUsers(instanceKey(world, roomId, audience)).length;

function activeBan(world, roomId, username) {
  const map = bans.get(roomKey(world, roomId));
  const ban = map && map.get(lower(username));
  if (!ban) return null;
  if (ban.until !== 0 && ban.until <= Date.now()) {
    map.delete(lower(username));
    return null;
  }
  return ban;
}

function banText(world, ban) {
  if (ban.until === 0) return t(world, 'Je bent permanent verbannen uit deze room.', 'You are permanently banned from this room.');
  const min = Math.max(1, Math.ceil((ban.until - Date.now()) / 60000));
  return t(world, `Je bent verbannen uit deze room (nog ${min} min).`, `You are banned from this room (${min} min left).`);
}

function isLocked(world, roomId) {
  const until = locks.get(roomKey(world, roomId)) || 0;
  if (until > Date.now()) return true;
  locks.delete(roomKey(world, roomId));
  return false;
}

// Null when the session may enter the room, else { kind, message }.
function joinDenial(session, world, room) {
  if (!room) return { kind: 'missing', message: t(world, 'Room niet gevonden.', 'Room not found.') };
  const ban = activeBan(world, room.id, session.username);
  if (ban) return { kind: 'banned', message: banText(world, ban) };
  if (isLocked(world, room.id) && !isMod(session.role)) {
    return { kind: 'locked', message: t(world, `${roomName(world, room)} is tijdelijk op slot.`, `${roomName(world, room)} is temporarily locked.`) };
  }
  const others = roomUsers(instanceKey(world, room.id, session.audience)).filter((u) => lower(u.username) !== lower(session.username));
  if (others.length >= room.capacity) {
    return { kind: 'full', message: t(world, `${roomName(world, room)} is vol (${room.capacity}).`, `${roomName(world, room)} is full (${room.capacity}).`) };
  }
  return null;
}

// ---------------------------------------------------------------------------------------------
// Sessions
// ---------------------------------------------------------------------------------------------
function endSocketsOfToken(token, event, message) {
  for (const s of allSockets()) {
    if (s.data.token !== token) continue;
    s.emit(event, { message });
    setTimeout(() => s.disconnect(true), 200);
  }
}

function startSession(account, world) {
  const key = lower(account.username);
  const old = currentToken.get(key);
  if (old) {
    sessions.delete(old);
    replacedTokens.add(old);
    endSocketsOfToken(old, 'session-replaced', t(world,
      'Sessie vervangen: dit account is op een ander apparaat of in een andere browser ingelogd.',
      'Session replaced: this account logged in on another device or browser.'));
  }
  const session = { token: newToken(), username: account.username, world, audience: audienceOf(account), role: account.role };
  sessions.set(session.token, session);
  currentToken.set(key, session.token);
  return session;
}

function tokenFromRequest(req, body) {
  const auth = String(req.headers.authorization || '');
  const bearer = auth.toLowerCase().startsWith('bearer ') ? auth.slice(7).trim() : '';
  return bearer || String(req.headers['x-auth-token'] || req.headers['x-session-token'] || req.headers.token || (body && body.token) || '').trim();
}

// ---------------------------------------------------------------------------------------------
// Update manifest and APK (a small stored zip made at start, holding the version)
// ---------------------------------------------------------------------------------------------
function crc32(buf) {
  let crc = 0xffffffff;
  for (const byte of buf) {
    let c = (crc ^ byte) & 0xff;
    for (let k = 0; k < 8; k++) c = c & 1 ? (c >>> 1) ^ 0xedb88320 : c >>> 1;
    crc = (crc >>> 8) ^ c;
  }
  return (crc ^ 0xffffffff) >>> 0;
}

function makeZip(fileName, content) {
  const name = Buffer.from(fileName);
  const data = Buffer.from(content);
  const crc = crc32(data);
  const local = Buffer.alloc(30);
  local.writeUInt32LE(0x04034b50, 0); local.writeUInt16LE(10, 4); local.writeUInt16LE(0x21, 12);
  local.writeUInt32LE(crc, 14); local.writeUInt32LE(data.length, 18); local.writeUInt32LE(data.length, 22);
  local.writeUInt16LE(name.length, 26);
  const central = Buffer.alloc(46);
  central.writeUInt32LE(0x02014b50, 0); central.writeUInt16LE(20, 4); central.writeUInt16LE(10, 6);
  central.writeUInt16LE(0x21, 14); central.writeUInt32LE(crc, 16); central.writeUInt32LE(data.length, 20);
  central.writeUInt32LE(data.length, 24); central.writeUInt16LE(name.length, 28);
  const centralOffset = local.length + name.length + data.length;
  const end = Buffer.alloc(22);
  end.writeUInt32LE(0x06054b50, 0); end.writeUInt16LE(1, 8); end.writeUInt16LE(1, 10);
  end.writeUInt32LE(central.length + name.length, 12); end.writeUInt32LE(centralOffset, 16);
  return Buffer.concat([local, name, data, central, name, end]);
}

// Default: the installed version itself, so nothing is offered; STUB_SEED can offer a newer one.
const release = { versionCode: 20017, versionName: '2.0.15', minSupportedVersionCode: null, mandatory: false, channel: 'stable', ...(seed.release || {}) };
const apkBytes = makeZip('version.txt', `com.example.squarechatmobile\nversionName=${release.versionName}\nversionCode=${release.versionCode}\n`);
const apkSha256 = crypto.createHash('sha256').update(apkBytes).digest('hex');

// ---------------------------------------------------------------------------------------------
// REST
// ---------------------------------------------------------------------------------------------
function send(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > 2 * 1024 * 1024) { reject(new Error('too large')); req.destroy(); } else chunks.push(c);
    });
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8').trim();
      if (!text) return resolve({});
      try { resolve(JSON.parse(text)); } catch (e) { reject(e); }
    });
    req.on('error', reject);
  });
}

const routes = {};

routes['POST /api/mobile/login'] = (req, body) => {
  const world = normWorld(body.world);
  const account = findAccount(body.username);
  if (!String(body.username || '').trim() || !body.password) {
    return [400, { success: false, message: t(world, 'Vul gebruikersnaam en wachtwoord in.', 'Enter username and password.') }];
  }
  if (!account || account.password !== String(body.password)) {
    return [401, { success: false, message: t(world, 'Onjuiste gebruikersnaam of wachtwoord.', 'Wrong username or password.') }];
  }
  if (account.needsBirthdateConfirmation) {
    const given = body.birthdate == null ? '' : String(body.birthdate).trim();
    if (!given) {
      return [403, { success: false, needsBirthdateConfirmation: true, birthdateError: null,
        message: t(world, 'Bevestig je geboortedatum om in te loggen.', 'Confirm your date of birth to log in.') }];
    }
    const g = parseBirthdate(given);
    const a = parseBirthdate(account.birthdate);
    if (!g || !a || g.y !== a.y || g.mo !== a.mo || g.d !== a.d) {
      const err = g ? t(world, 'Geboortedatum klopt niet.', 'Date of birth does not match.')
        : t(world, 'Ongeldige geboortedatum (dd-mm-jjjj).', 'Invalid date of birth (dd-mm-yyyy).');
      return [403, { success: false, needsBirthdateConfirmation: true, birthdateError: err, message: err }];
    }
    account.needsBirthdateConfirmation = false;
  }
  const s = startSession(account, world);
  return [200, { success: true, message: t(world, 'Ingelogd.', 'Logged in.'), token: s.token, username: s.username,
    world: s.world, audience: s.audience, role: s.role, needsBirthdateConfirmation: false, birthdateError: null }];
};

routes['POST /api/mobile/send-email-code'] = (req, body) => {
  const world = normWorld(body.world);
  const email = String(body.email || '').trim();
  if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) {
    return [400, { success: false, message: t(world, 'Ongeldig e-mailadres.', 'Invalid e-mail address.') }];
  }
  if (findAccount(email)) {
    return [409, { success: false, message: t(world, 'Dit e-mailadres is al in gebruik.', 'This e-mail address is already in use.') }];
  }
  const code = newCode();
  emailCodes.set(lower(email), { code, expires: Date.now() + CODE_TTL_MS });
  console.log(`MAIL to=${email} code=${code}`);
  return [200, { success: true, message: t(world, `Code verstuurd naar ${email}.`, `Code sent to ${email}.`) }];
};

routes['POST /api/mobile/register'] = (req, body) => {
  const world = normWorld(body.world);
  const bad = (nl, en, status = 400) => [status, { success: false, message: t(world, nl, en) }];
  const username = String(body.username || '').trim();
  const email = String(body.email || '').trim();
  const password = String(body.password || '');
  if (!/^[A-Za-z0-9_.-]{3,20}$/.test(username)) return bad('Gebruikersnaam: 3-20 tekens (letters, cijfers, _ . -).', 'Username: 3-20 characters (letters, digits, _ . -).');
  if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) return bad('Ongeldig e-mailadres.', 'Invalid e-mail address.');
  if (password.length < 6) return bad('Wachtwoord moet minimaal 6 tekens hebben.', 'Password needs at least 6 characters.');
  const b = parseBirthdate(body.birthdate);
  if (!b || b.date.getTime() > Date.now() || ageOf(b) > 120) return bad('Ongeldige geboortedatum (dd-mm-jjjj).', 'Invalid date of birth (dd-mm-yyyy).');
  if (!String(body.gender || '').trim()) return bad('Kies een geslacht.', 'Choose a gender.');
  if (accounts.has(lower(username))) return bad('Deze gebruikersnaam is al bezet.', 'This username is taken.', 409);
  if (findAccount(email)) return bad('Dit e-mailadres is al in gebruik.', 'This e-mail address is already in use.', 409);
  const issued = emailCodes.get(lower(email));
  if (!issued || issued.expires < Date.now() || issued.code !== String(body.code || '').trim()) {
    return bad('Ongeldige of verlopen e-mailcode.', 'Invalid or expired e-mail code.');
  }
  emailCodes.delete(lower(email));
  addAccount({ username, email, password, birthdate: String(body.birthdate).trim(), gender: body.gender, role: 'user', world, newsletter: body.newsletter });
  return [200, { success: true, message: t(world, 'Account aangemaakt. Je kunt nu inloggen.', 'Account created. You can log in now.') }];
};

routes['POST /api/mobile/request-password-reset'] = (req, body) => {
  const world = normWorld(body.world);
  const account = findAccount(body.identifier);
  if (!account) {
    return [404, { success: false, message: t(world, 'Geen account gevonden met deze gegevens.', 'No account found for these details.') }];
  }
  const code = newCode();
  resetCodes.set(lower(account.username), { code, expires: Date.now() + CODE_TTL_MS });
  console.log(`MAIL to=${account.email} code=${code}`);
  return [200, { success: true, message: t(world, 'Er is een code naar je e-mailadres gestuurd.', 'A code was sent to your e-mail address.') }];
};

routes['POST /api/mobile/reset-password'] = (req, body) => {
  const world = normWorld(body.world);
  const account = findAccount(body.identifier);
  const issued = account && resetCodes.get(lower(account.username));
  if (!account || !issued || issued.expires < Date.now() || issued.code !== String(body.code || '').trim()) {
    return [400, { success: false, message: t(world, 'Ongeldige of verlopen code.', 'Invalid or expired code.') }];
  }
  if (String(body.newPassword || '').length < 6) {
    return [400, { success: false, message: t(world, 'Wachtwoord moet minimaal 6 tekens hebben.', 'Password needs at least 6 characters.') }];
  }
  account.password = String(body.newPassword);
  resetCodes.delete(lower(account.username));
  const old = currentToken.get(lower(account.username));
  if (old) { sessions.delete(old); currentToken.delete(lower(account.username)); }
  return [200, { success: true, message: t(world, 'Wachtwoord gewijzigd. Log opnieuw in.', 'Password changed. Please log in again.') }];
};

function requireSession(req, body, world) {
  const session = sessions.get(tokenFromRequest(req, body));
  if (!session) return [null, [401, { success: false, message: 'Niet ingelogd.' }]];
  if (body.username && lower(body.username) !== lower(session.username)) return [null, [401, { success: false, message: 'Niet ingelogd.' }]];
  return [session, null];
}

routes['GET /api/mobile/rooms'] = (req, body, url) => {
  const token = tokenFromRequest(req, body);
  if (url.searchParams.get('maintenance_probe') === '1' && !token) return [200, { success: true, maintenance: false }];
  const [session, error] = requireSession(req, {});
  if (!session) return error;
  const world = normWorld(url.searchParams.get('world') || req.headers['x-world'] || session.world);
  const rooms = worlds[world].map((r) => ({ id: r.id, name: r.name, nameEn: r.nameEn,
    users: roomCount(world, r.id, session.audience), capacity: r.capacity, locked: isLocked(world, r.id) }));
  return [200, { success: true, world, audience: session.audience, rooms }];
};

routes['POST /api/mobile/rooms/join'] = (req, body) => {
  const [session, error] = requireSession(req, body);
  if (!session) return error;
  const world = normWorld(body.world || req.headers['x-world'] || session.world);
  const room = findRoom(world, body.roomId || body.room_id || body.room || body.roomKey || body.id);
  const denial = joinDenial(session, world, room);
  if (denial) return [403, { success: false, code: denial.kind, message: denial.message }];
  return [200, { success: true, message: t(world, 'Join gelukt.', 'Joined.'), roomId: room.id, roomName: roomName(world, room),
    world, users: roomCount(world, room.id, session.audience), capacity: room.capacity }];
};

routes['POST /api/lobby/members'] = (req, body) => {
  const [session, error] = requireSession(req, body);
  if (!session) return error;
  const world = normWorld(body.world || session.world);
  const audience = session.audience;
  const online = new Map();
  for (const s of allSockets()) {
    if (!s.data.username || s.data.world !== world || s.data.audience !== audience) continue;
    if (!s.data.lobby && !s.data.room) continue;
    const key = lower(s.data.username);
    const entry = online.get(key) || { username: s.data.username, role: s.data.role || 'user', world, location: 'lobby', room: '', clientType: 'unknown', canInvite: false };
    if (s.data.room) {
      entry.location = 'room';
      entry.room = roomName(world, findRoom(world, s.data.room.roomId));
    }
    online.set(key, entry);
  }
  const offline = [...accounts.values()]
    .filter((a) => !online.has(lower(a.username)) && audienceOf(a) === audience && (!a.world || a.world === world))
    .map((a) => ({ username: a.username, role: a.role, world, location: 'offline', room: '', clientType: 'unknown', canInvite: false }));
  return [200, { success: true, world, audience, online: [...online.values()], offline }];
};

routes['POST /api/mobile/push/register'] = (req, body) => {
  const [session, error] = requireSession(req, body);
  if (!session) return error;
  const deviceId = String(body.deviceId || '').trim();
  if (!deviceId || !String(body.provider || '').trim() || !String(body.pushToken || '').trim()) {
    return [400, { success: false, message: 'provider, pushToken en deviceId zijn verplicht.' }];
  }
  pushRegistrations.set(deviceId, {
    username: session.username, provider: lower(body.provider), pushToken: String(body.pushToken).trim(), deviceId,
    platform: body.platform || 'android', deviceModel: body.deviceModel || '', deviceOs: body.deviceOs || '',
    appVersion: body.appVersion || '', appVersionCode: Number(body.appVersionCode) || 0, world: body.world || null, updatedAt: Date.now(),
  });
  log(`push register user=${session.username} device=${deviceId} total=${pushRegistrations.size}`);
  return [200, { success: true, message: 'Push-apparaat geregistreerd.', deviceId }];
};

routes['POST /api/mobile/push/unregister'] = (req, body) => {
  const [session, error] = requireSession(req, body);
  if (!session) return error;
  let removed = 0;
  for (const [id, r] of pushRegistrations) {
    if (lower(r.username) !== lower(session.username)) continue;
    if (id === String(body.deviceId || '') || (body.pushToken && r.pushToken === String(body.pushToken))) {
      pushRegistrations.delete(id);
      removed += 1;
    }
  }
  log(`push unregister user=${session.username} removed=${removed} total=${pushRegistrations.size}`);
  return [200, { success: true, message: 'Push-apparaat afgemeld.', removed }];
};

routes['POST /api/mobile/crash-reports'] = (req, body) => {
  const report = String(body.report || '').trim();
  if (!report) return [400, { success: false, message: 'Leeg crashrapport.' }];
  const id = `crash-${crashReports.length + 1}-${crypto.randomBytes(3).toString('hex')}`;
  crashReports.push({ id, report, appVersionCode: body.appVersionCode, appVersionName: body.appVersionName, device: body.device, at: Date.now() });
  log(`crash report ${id} (${report.length} chars)`);
  return [200, { success: true, id }];
};

routes['POST /api/owner/direct-login'] = (req, body) => {
  const account = findAccount(body.username);
  if (!account || account.password !== String(body.password || '')) {
    return [401, { success: false, message: 'Onjuiste owner-gegevens.' }];
  }
  if (account.role !== 'owner') return [403, { success: false, message: 'Dit account heeft geen owner-rechten.' }];
  const token = newToken();
  ownerTokens.set(token, lower(account.username));
  return [200, { success: true, token, username: account.username }];
};

function ownerCheck(body) {
  const owner = ownerTokens.get(String(body.token || ''));
  return owner && owner === lower(body.username);
}

routes['POST /api/owner/maintenance/status'] = (req, body) => {
  if (!ownerCheck(body)) return [401, { success: false, message: 'Owner-sessie ongeldig. Log opnieuw in.' }];
  return [200, { success: true, state: maintenanceState() }];
};

routes['POST /api/owner/maintenance/set'] = (req, body) => {
  if (!ownerCheck(body)) return [401, { success: false, message: 'Owner-sessie ongeldig. Log opnieuw in.' }];
  if (typeof body.enabled !== 'boolean') return [400, { success: false, message: 'enabled (true/false) ontbreekt.' }];
  const expected = body.enabled ? 'CLOSE' : 'OPEN';
  if (String(body.confirmation || '').trim() !== expected) {
    return [400, { success: false, message: `Bevestiging onjuist: typ ${expected}.` }];
  }
  const now = Date.now();
  let disconnected = 0;
  if (body.enabled && !maintenance.enabled) {
    Object.assign(maintenance, { enabled: true, enabledAt: now, enabledBy: accounts.get(lower(body.username)).username, updatedAt: now });
    for (const s of allSockets()) {
      s.emit('maintenance-mode', { maintenance: true, code: 'maintenance', message: maintenanceMessage() });
      setTimeout(() => s.disconnect(true), 200);
      disconnected += 1;
    }
  } else if (!body.enabled && maintenance.enabled) {
    Object.assign(maintenance, { enabled: false, enabledAt: 0, enabledBy: '', updatedAt: now });
  }
  log(`maintenance enabled=${maintenance.enabled} disconnected=${disconnected}`);
  return [200, { success: true, message: maintenance.enabled ? 'Onderhoudsstand aan.' : 'Onderhoudsstand uit.', state: maintenanceState(), disconnectedSockets: disconnected }];
};

routes['GET /mobile/android/latest.json'] = (req) => {
  const proto = String(req.headers['x-forwarded-proto'] || 'http').split(',')[0].trim();
  return [200, {
    appId: 'com.example.squarechatmobile', channel: release.channel, versionCode: release.versionCode, versionName: release.versionName,
    minSupportedVersionCode: release.minSupportedVersionCode, mandatory: !!release.mandatory,
    apkUrl: `${proto}://${req.headers.host}/mobile/android/app-release.apk`, sha256: apkSha256,
  }];
};

async function handleRequest(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const key = `${req.method} ${url.pathname.replace(/\/+$/, '') || '/'}`;
  const isStatic = url.pathname.startsWith('/mobile/android/');
  if (maintenance.enabled && !url.pathname.startsWith('/api/owner/') && !isStatic) {
    return send(res, 503, { success: false, maintenance: true, code: 'maintenance', message: maintenanceMessage() });
  }
  if (key === 'GET /mobile/android/app-release.apk') {
    res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': apkBytes.length });
    return res.end(apkBytes);
  }
  const route = routes[key];
  if (!route) return send(res, 404, { success: false, message: `Niet gevonden: ${req.method} ${url.pathname}` });
  let body = {};
  if (req.method === 'POST') {
    try {
      body = await readBody(req);
    } catch (e) {
      return send(res, 400, { success: false, message: 'Ongeldige JSON.' });
    }
    if (!body || typeof body !== 'object' || Array.isArray(body)) body = {};
  }
  try {
    const [status, out] = route(req, body, url);
    log(`${key} -> ${status}`);
    send(res, status, out);
  } catch (e) {
    log(`${key} failed:`, e);
    send(res, 500, { success: false, message: 'Interne serverfout.' });
  }
}

// ---------------------------------------------------------------------------------------------
// Socket.IO
// ---------------------------------------------------------------------------------------------
const server = http.createServer(handleRequest);
const io = new Server(server, { allowEIO3: true, cors: { origin: '*' } });

io.use((socket, next) => {
  if (!maintenance.enabled) return next();
  const err = new Error(maintenanceMessage());
  err.data = { maintenance: true, code: 'maintenance' };
  next(err);
});

const reply = (ack, payload) => typeof ack === 'function' && ack(payload);
const obj = (v) => (v && typeof v === 'object' && !Array.isArray(v) ? v : {});
const newMessage = (fields) => ({ id: `m${++seq}`, ts: Date.now(), system: false, ...fields });

// Checks the token in a payload (or the socket's own, once authenticated) and ties the socket to
// that session. Returns [session, errorText].
function socketSession(socket, payload) {
  const token = String(payload.token || socket.data.token || '').trim();
  const world = normWorld(payload.world || socket.data.world);
  const session = sessions.get(token);
  if (!session) return [null, token ? tokenError(token, world) : t(world, 'Geen sessietoken gevonden.', 'No session token found.')];
  if (payload.username && lower(payload.username) !== lower(session.username)) return [null, tokenError('', world)];
  Object.assign(socket.data, { token, username: session.username, role: session.role, audience: session.audience });
  if (payload.world) socket.data.world = normWorld(payload.world);
  return [session, null];
}

// The notice for a lobby socket whose user is the only one online in its world and audience, else null.
function lonelyNotice(socket) {
  const { world, audience, username } = socket.data;
  const othersOnline = allSockets().some((s) => s.data.username && lower(s.data.username) !== lower(username)
    && s.data.world === world && s.data.audience === audience && (s.data.lobby || s.data.room));
  return othersOnline ? null : {
    title: t(world, 'Nog even alleen', 'Just you for now'),
    body: t(world, 'Je bent nu de enige online. Zodra er iemand bijkomt, zie je dat in de lobby.', 'You are the only one online right now. You will see it in the lobby as soon as someone joins.'),
    detail: t(world, 'Nodig vrienden uit of kijk later nog eens.', 'Invite friends or check back later.'),
  };
}

function broadcastUsers(key) {
  const [world] = key.split('|');
  const room = findRoom(world, key.split('|')[1]);
  io.to(`room:${key}`).emit('room-users', { room: room ? roomName(world, room) : '', users: roomUsers(key) });
}

const systemMessage = (key, text) => io.to(`room:${key}`).emit('system-message', newMessage({ from: 'Systeem', text, system: true }));

function leaveVideo(socket) {
  if (!socket.data.room || !socket.data.video) return;
  socket.data.video = false;
  socket.data.videoReady = false;
  socket.to(`room:${socket.data.room.key}`).emit('webrtc-peer-left', { username: socket.data.username, from: socket.data.username });
}

// Takes the socket out of its room; others hear about it unless the user still has another socket there.
function leaveCurrentRoom(socket, note) {
  const r = socket.data.room;
  if (!r) return;
  leaveVideo(socket);
  socket.leave(`room:${r.key}`);
  socket.data.room = null;
  const stillThere = roomSockets(r.key).some((s) => lower(s.data.username) === lower(socket.data.username));
  if (!stillThere && note) systemMessage(r.key, note);
  broadcastUsers(r.key);
}

const findTargetSockets = (key, username) => roomSockets(key).filter((s) => lower(s.data.username) === lower(username));

// The room a moderation event names (falls back to the moderator's own room).
function modRoom(socket, payload) {
  const world = socket.data.world;
  const room = findRoom(world, payload.room) || (socket.data.room && findRoom(world, socket.data.room.roomId));
  return room ? { world, room, key: instanceKey(world, room.id, socket.data.audience) } : null;
}

function modCheck(socket, payload, targetName) {
  const world = normWorld(socket.data.world);
  const [session, err] = socketSession(socket, payload);
  if (!session) return { error: err };
  if (!isMod(session.role)) return { error: t(world, 'Alleen moderators mogen dit doen.', 'Only moderators can do this.') };
  const target = modRoom(socket, payload);
  if (!target) return { error: t(world, 'Room niet gevonden.', 'Room not found.') };
  if (targetName !== undefined) {
    const account = accounts.get(lower(targetName));
    if (!account) {
      return { error: t(world, `Gebruiker ${targetName} niet gevonden.`, `User ${targetName} not found.`) };
    }
    if (lower(account.username) === lower(session.username)) return { error: t(world, 'Dat kan niet bij jezelf.', 'You cannot do that to yourself.') };
    if ((RANK[account.role] || 1) >= (RANK[session.role] || 1)) {
      return { error: t(world, `${account.username} heeft dezelfde of hogere rechten.`, `${account.username} has the same or higher rights.`) };
    }
    target.account = account;
  }
  target.session = session;
  return target;
}

function relaySignal(socket, event, payload, fields) {
  const r = socket.data.room;
  const to = String(payload.to || payload.targetUsername || payload.target || '').trim();
  if (!r || !to || !socket.data.username) return;
  const out = { room: payload.room, from: socket.data.username, to };
  for (const f of fields) if (payload[f] !== undefined) out[f] = payload[f];
  findTargetSockets(r.key, to).forEach((s) => s.emit(event, { ...out, to: s.data.username }));
}

io.on('connection', (socket) => {
  socket.data.world = normWorld(socket.handshake.query.world);
  log(`socket ${socket.id} connected world=${socket.data.world}`);

  socket.on('auth', (payload, ack) => {
    payload = obj(payload);
    const world = normWorld(socket.data.world);
    if (maintenance.enabled) return reply(ack, { ok: false, maintenance: true, message: maintenanceMessage() });
    const [session, err] = socketSession(socket, payload);
    if (!session) return reply(ack, { ok: false, message: err });
    reply(ack, { ok: true, username: session.username, role: session.role, audience: session.audience, world });
  });

  socket.on('lobby-online', (payload, ack) => {
    payload = obj(payload);
    const [session, err] = socketSession(socket, payload);
    if (!session) return reply(ack, { ok: false, message: err });
    const world = socket.data.world;
    const key = `${world}|${session.audience}`;
    if (socket.data.lobby && socket.data.lobby !== key) socket.leave(`lobby:${socket.data.lobby}`);
    socket.data.lobby = key;
    socket.join(`lobby:${key}`);
    reply(ack, { ok: true, world, audience: session.audience, history: (lobbyHistory.get(key) || []).slice(-50), lonelyUserNotice: lonelyNotice(socket) });
  });

  socket.on('lobby-chat-message', (payload, ack) => {
    payload = obj(payload);
    const [session, err] = socketSession(socket, payload);
    if (!session) return reply(ack, { ok: false, message: err });
    const world = socket.data.world;
    const text = String(payload.text || '').trim();
    if (!text) return reply(ack, { ok: false, message: t(world, 'Leeg bericht.', 'Empty message.') });
    if (text.length > MAX_TEXT) return reply(ack, { ok: false, message: t(world, 'Bericht is te lang.', 'Message is too long.') });
    const key = `${world}|${session.audience}`;
    const message = newMessage({ from: session.username, text, role: session.role });
    const history = lobbyHistory.get(key) || [];
    history.push(message);
    lobbyHistory.set(key, history.slice(-100));
    io.to(`lobby:${key}`).emit('lobby-chat-message', message);
    reply(ack, { ok: true, id: message.id });
  });

  socket.on('lobby-private-message', (payload, ack) => {
    payload = obj(payload);
    const [session, err] = socketSession(socket, payload);
    if (!session) return reply(ack, { ok: false, message: err });
    const world = socket.data.world;
    const to = String(payload.to || '').trim();
    const text = String(payload.text || '').trim();
    if (!to || !text) return reply(ack, { ok: false, message: t(world, 'Doel of tekst ontbreekt.', 'Target or text missing.') });
    if (lower(to) === lower(session.username)) return reply(ack, { ok: false, message: t(world, 'Je kunt jezelf geen privébericht sturen.', 'You cannot message yourself.') });
    if (text.length > MAX_TEXT) return reply(ack, { ok: false, message: t(world, 'Bericht is te lang.', 'Message is too long.') });
    const key = `${world}|${session.audience}`;
    const targets = allSockets().filter((s) => s.data.lobby === key && lower(s.data.username) === lower(to));
    if (!targets.length) return reply(ack, { ok: false, message: t(world, `${to} is niet online in de lobby.`, `${to} is not online in the lobby.`) });
    const target = targets[0].data.username;
    const message = newMessage({ from: session.username, to: target, text, isPrivate: true, type: 'pm', direction: 'in', role: session.role });
    targets.forEach((s) => s.emit('lobby-private-message', message));
    reply(ack, { ok: true, to: target, id: message.id });
  });

  socket.on('get-room-sizes', (payload, ack) => {
    payload = obj(payload);
    const [session, err] = socketSession(socket, payload);
    if (!session) return reply(ack, { ok: false, message: err, sizes: {} });
    const world = socket.data.world;
    const sizes = {};
    for (const name of Array.isArray(payload.rooms) ? payload.rooms : worlds[world].map((r) => r.id)) {
      const room = findRoom(world, name);
      if (room) sizes[name] = roomCount(world, room.id, session.audience);
    }
    const caps = [...new Set(worlds[world].map((r) => r.capacity))];
    const out = { ok: true, sizes, capacities: Object.fromEntries(worlds[world].map((r) => [r.id, r.capacity])) };
    if (caps.length === 1) out.maxPerRoom = caps[0];
    reply(ack, out);
  });

  socket.on('join room', (payload) => {
    payload = obj(payload);
    const [session, err] = socketSession(socket, payload);
    if (!session) return socket.emit('room-denied', { reason: err });
    const world = socket.data.world;
    if (maintenance.enabled) return socket.emit('room-denied', { reason: maintenanceMessage() });
    const room = findRoom(world, payload.room || payload.roomName);
    const denial = joinDenial(session, world, room);
    if (denial && denial.kind === 'full') return socket.emit('room-full', { room: roomName(world, room), max: room.capacity });
    if (denial && denial.kind === 'locked') return socket.emit('room-locked', { room: roomName(world, room) });
    if (denial) return socket.emit('room-denied', { reason: denial.message });
    const key = instanceKey(world, room.id, session.audience);
    if (!socket.data.room || socket.data.room.key !== key) {
      leaveCurrentRoom(socket, t(world, `${session.username} heeft de room verlaten.`, `${session.username} left the room.`));
      // The same user in a room on another socket: that older socket gets the duplicate-login exit.
      for (const other of allSockets()) {
        if (other === socket || !other.data.room || lower(other.data.username) !== lower(session.username)) continue;
        other.emit('duplicate-login', { message: t(world, 'Deze gebruikersnaam is al online op een andere plek.', 'This username is already online elsewhere.') });
        leaveCurrentRoom(other, null);
        setTimeout(() => other.disconnect(true), 200);
      }
      socket.data.room = { world, roomId: room.id, audience: session.audience, key };
      socket.join(`room:${key}`);
      systemMessage(key, t(world, `${session.username} is de room binnengekomen.`, `${session.username} joined the room.`));
    }
    socket.emit('joined-room', { room: roomName(world, room), roomId: room.id, audience: session.audience, world, users: roomUsers(key) });
    broadcastUsers(key);
  });

  socket.on('chat message', (raw, ack) => {
    const world = socket.data.world;
    const r = socket.data.room;
    const sessionOk = sessions.has(socket.data.token);
    if (!sessionOk) return reply(ack, { ok: false, message: tokenError(socket.data.token, world) });
    if (!r) return reply(ack, { ok: false, message: t(world, 'Je zit niet in een room.', 'You are not in a room.') });
    const text = String(typeof raw === 'string' ? raw : obj(raw).text || '').trim();
    if (!text) return reply(ack, { ok: false, message: t(world, 'Leeg bericht.', 'Empty message.') });
    if (text.length > MAX_TEXT) return reply(ack, { ok: false, message: t(world, 'Bericht is te lang.', 'Message is too long.') });
    const me = socket.data.username;
    if (/^\/pm(\s|$)/i.test(text)) {
      const m = text.match(/^\/pm\s+(\S+)\s+([\s\S]+)$/i);
      if (!m) return reply(ack, { ok: false, message: t(world, 'Gebruik: /pm naam bericht', 'Usage: /pm name message') });
      const targets = findTargetSockets(r.key, m[1]);
      if (!targets.length) return reply(ack, { ok: false, message: t(world, `${m[1]} is niet in deze room.`, `${m[1]} is not in this room.`) });
      const target = targets[0].data.username;
      if (lower(target) === lower(me)) return reply(ack, { ok: false, message: t(world, 'Je kunt jezelf geen privébericht sturen.', 'You cannot message yourself.') });
      const base = newMessage({ from: me, to: target, text: m[2].trim(), isPrivate: true, type: 'pm', role: socket.data.role });
      targets.forEach((s) => s.emit('chat message', { ...base, direction: 'in' }));
      socket.emit('chat message', { ...base, direction: 'out' });
      return reply(ack, { ok: true, id: base.id, to: target });
    }
    const message = newMessage({ from: me, text, role: socket.data.role });
    io.to(`room:${r.key}`).emit('chat message', message);
    reply(ack, { ok: true, id: message.id });
  });

  socket.on('mod-kick-user', (payload) => {
    payload = obj(payload);
    const world = socket.data.world;
    const c = modCheck(socket, payload, String(payload.targetUsername || '').trim());
    if (c.error) return socket.emit('system-message', newMessage({ from: 'Systeem', text: c.error, system: true }));
    const targets = findTargetSockets(c.key, c.account.username);
    if (!targets.length) {
      return socket.emit('system-message', newMessage({ from: 'Systeem', system: true,
        text: t(world, `${c.account.username} is niet in deze room.`, `${c.account.username} is not in this room.`) }));
    }
    const reason = String(payload.reason || '').trim() || t(world, 'Je bent uit de room gezet door een moderator.', 'A moderator removed you from the room.');
    targets.forEach((s) => {
      s.emit('kicked', { room: roomName(world, c.room), reason, by: c.session.username });
      leaveCurrentRoom(s, null);
    });
    systemMessage(c.key, t(world, `${c.account.username} is uit de room gezet.`, `${c.account.username} was removed from the room.`));
  });

  socket.on('mod-ban-user', (payload, ack) => {
    payload = obj(payload);
    const world = socket.data.world;
    const c = modCheck(socket, payload, String(payload.targetUsername || '').trim());
    if (c.error) return reply(ack, { ok: false, message: c.error });
    const minutes = Math.max(0, Math.floor(Number(payload.minutes) || 0));
    const until = minutes > 0 ? Date.now() + minutes * 60000 : 0;
    const key = roomKey(world, c.room.id);
    if (!bans.has(key)) bans.set(key, new Map());
    const ban = { until, by: c.session.username, reason: String(payload.reason || '').trim() };
    bans.get(key).set(lower(c.account.username), ban);
    const text = ban.reason ? `${banText(world, ban)} ${t(world, 'Reden', 'Reason')}: ${ban.reason}` : banText(world, ban);
    for (const s of allSockets()) {
      if (!s.data.room || s.data.room.world !== world || s.data.room.roomId !== c.room.id) continue;
      if (lower(s.data.username) !== lower(c.account.username)) continue;
      const from = s.data.room.key;
      s.emit('banned', { room: roomName(world, c.room), reason: text, minutes, until });
      leaveCurrentRoom(s, null);
      systemMessage(from, t(world, `${c.account.username} is verbannen.`, `${c.account.username} was banned.`));
    }
    reply(ack, { ok: true, minutes, until, permanent: until === 0 });
  });

  socket.on('mod-room-purge-lock', (payload, ack) => {
    payload = obj(payload);
    const world = socket.data.world;
    const c = modCheck(socket, payload);
    if (c.error) return reply(ack, { ok: false, message: c.error });
    const until = Date.now() + (Number(seed.purgeLockMinutes) || 10) * 60000;
    locks.set(roomKey(world, c.room.id), until);
    const message = t(world, 'Een moderator heeft deze room leeggemaakt en op slot gezet.', 'A moderator cleared and locked this room.');
    for (const s of allSockets()) {
      if (s === socket || !s.data.room || s.data.room.world !== world || s.data.room.roomId !== c.room.id) continue;
      if (lower(s.data.username) === lower(c.session.username)) continue;
      s.emit('room-closed', { room: roomName(world, c.room), message });
      leaveCurrentRoom(s, null);
    }
    reply(ack, { ok: true, lockedUntil: until });
  });

  socket.on('join-video-room', (payload) => {
    payload = obj(payload);
    const world = socket.data.world;
    if (!socket.data.room || !sessions.has(socket.data.token)) {
      return socket.emit('video-room-denied', { reason: t(world, 'Je zit niet in deze room.', 'You are not in this room.') });
    }
    socket.data.video = true;
  });

  // A ready peer: everyone else in the video room learns it (and answers the newcomer's offer);
  // the newcomer gets the list of peers it should offer to.
  socket.on('webrtc-ready', () => {
    const r = socket.data.room;
    if (!r || !sessions.has(socket.data.token)) return;
    socket.data.video = true;
    socket.data.videoReady = true;
    const me = socket.data.username;
    const peers = roomSockets(r.key).filter((s) => s !== socket && s.data.video && lower(s.data.username) !== lower(me));
    peers.forEach((s) => s.emit('webrtc-peer-ready', { username: me, from: me, shouldCreateOffer: false }));
    const users = peers.filter((s) => s.data.videoReady).map((s) => ({ username: s.data.username, shouldCreateOffer: true }));
    socket.emit('webrtc-users-in-room', { room: roomName(r.world, findRoom(r.world, r.roomId)), users });
  });

  socket.on('webrtc-offer', (p) => relaySignal(socket, 'webrtc-offer', obj(p), ['type', 'sdp']));
  socket.on('webrtc-answer', (p) => relaySignal(socket, 'webrtc-answer', obj(p), ['type', 'sdp']));
  socket.on('webrtc-ice-candidate', (p) => relaySignal(socket, 'webrtc-ice-candidate', obj(p), ['candidate', 'sdpMid', 'sdpMLineIndex']));
  socket.on('webrtc-peer-left', () => leaveVideo(socket));
  socket.on('leave-video-room', () => leaveVideo(socket));

  socket.on('leave room', () => {
    const name = socket.data.username;
    leaveCurrentRoom(socket, t(socket.data.world, `${name} heeft de room verlaten.`, `${name} left the room.`));
  });

  socket.on('disconnect', (reason) => {
    log(`socket ${socket.id} disconnected (${reason}) user=${socket.data.username || '-'}`);
    const name = socket.data.username;
    const wasOnline = !!(name && (socket.data.lobby || socket.data.room));
    leaveCurrentRoom(socket, t(socket.data.world, `${name} heeft de room verlaten.`, `${name} left the room.`));
    socket.data.lobby = null;
    // Whoever is now left alone in a lobby of the same world and audience hears it.
    for (const s of wasOnline ? allSockets() : []) {
      if (!s.data.lobby || s.data.world !== socket.data.world || s.data.audience !== socket.data.audience) continue;
      const notice = lonelyNotice(s);
      if (notice) s.emit('lonely-user-notice', notice);
    }
  });
});

server.listen(Number(process.env.PORT || 0), '0.0.0.0', () => {
  console.log(`STUB_SERVER_LISTENING port=${server.address().port}`);
});
