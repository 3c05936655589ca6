// Local stand-in for a Solana node: a single-node JSON-RPC 2.0 + websocket server whose
// transactions are executed by litesvm. Blocks, signatures and history live in memory only.
// Usage: node server.js [--port 8899] [--slots-per-epoch 32] [--account ADDRESS FILE]...
'use strict';
const http = require('http'), crypto = require('crypto'), fs = require('fs'), path = require('path');
const { WebSocketServer } = require('ws');
const zstd = require('@bokuweb/zstd-wasm');
const L = require('litesvm/dist/internal.js');

// ---- options ----
const argv = process.argv.slice(2), opt = { port: 8899, spe: 32, accounts: [] };
for (let i = 0; i < argv.length; i++) {
  if (argv[i] === '--port') opt.port = +argv[++i];
  else if (argv[i] === '--slots-per-epoch') opt.spe = +argv[++i];
  else if (argv[i] === '--account') opt.accounts.push([argv[++i], argv[++i]]);
  else { console.error(`unknown option ${argv[i]}`); process.exit(2); }
}
const SPE = opt.spe;

// ---- encoding helpers ----
const B58 = '123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz';
function b58(buf) {
  buf = Buffer.from(buf);
  let n = BigInt('0x' + (buf.toString('hex') || '0')), s = '';
  while (n > 0n) { s = B58[Number(n % 58n)] + s; n /= 58n; }
  for (const b of buf) { if (b) break; s = '1' + s; }
  return s;
}
function unb58(s) {
  if (typeof s !== 'string' || !/^[1-9A-HJ-NP-Za-km-z]*$/.test(s)) throw new Error('invalid base58');
  let n = 0n;
  for (const c of s) n = n * 58n + BigInt(B58.indexOf(c));
  let hex = n ? n.toString(16) : '';
  if (hex.length % 2) hex = '0' + hex;
  return Buffer.concat([Buffer.alloc(s.match(/^1*/)[0].length), Buffer.from(hex, 'hex')]);
}
const enc16 = n => { const o = []; do { let b = n & 0x7f; n >>= 7; if (n) b |= 0x80; o.push(b); } while (n); return Buffer.from(o); };
class RpcError extends Error { constructor(code, message, data) { super(message); this.code = code; this.data = data; } }
const bad = m => new RpcError(-32602, m);
function key(s) {
  let b;
  try { b = unb58(s); } catch { throw bad('Invalid param: Invalid'); }
  if (b.length !== 32) throw bad('Invalid param: WrongSize');
  return b;
}
const sigOf = s => { let b; try { b = unb58(s); } catch {} if (!b || b.length !== 64) throw bad('Invalid param: Invalid'); return s; };

// ---- litesvm and the node's own configuration ----
const svm = new L.LiteSvm();
svm.setBlockhashCheck(false); // blockhash age is checked here against this node's recent blocks
svm.setEpochSchedule(new L.EpochSchedule(BigInt(SPE), BigInt(SPE), false, 0n, 0n));
const SYS = unb58('11111111111111111111111111111111'), STAKE = unb58('Stake11111111111111111111111111111111111111');
const COMPUTE_BUDGET = 'ComputeBudget111111111111111111111111111111';
const TOKEN = { TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA: 'spl-token', TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb: 'spl-token-2022' };
const MEMO = ['MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr', 'Memo1UhkJRfHyvLMcVucJwxXeuD728EqVDDwQDxFMNo'];
const dts = fs.readFileSync(require.resolve('litesvm/dist/internal.d.ts'), 'utf8');
const enumNames = n => [...dts.split(`const enum ${n} {`)[1].split('}')[0].matchAll(/(\w+) = (\d+)/g)].reduce((a, m) => (a[m[2]] = m[1], a), []);
const TXERR = enumNames('TransactionErrorFieldless'), IXERR = enumNames('InstructionErrorFieldless');
const newKey = () => b58(Buffer.from(crypto.generateKeyPairSync('ed25519').publicKey.export({ format: 'jwk' }).x, 'base64url'));
const IDENTITY = newKey(), VOTE = newKey(); // generated at start, like a fresh test validator
const VERSION = (() => { // the agave runtime version litesvm's native binary is built from
  const dir = path.dirname(require.resolve('litesvm/package.json'));
  for (const d of [dir, ...fs.readdirSync(path.join(dir, '..')).filter(n => n.startsWith('litesvm-')).map(n => path.join(dir, '..', n))]) {
    for (const f of fs.readdirSync(d).filter(f => f.endsWith('.node'))) {
      const m = /solana-program-runtime-(\d+\.\d+\.\d+)/.exec(fs.readFileSync(path.join(d, f)).toString('latin1'));
      if (m) return m[1];
    }
  }
  return require('litesvm/package.json').version;
})();
const FEATURE_SET = crypto.createHash('sha256').update(Buffer.concat(L.FeatureSet.allEnabled().getActiveFeatures().sort(Buffer.compare))).digest().readUInt32LE(0);
const now = () => Math.floor(Date.now() / 1000);

// ---- chain state kept by the node ----
const blocks = [], recent = new Map(), txs = new Map(), addrSigs = new Map(), known = new Set();
const subs = new Map(); // websocket subscriptions by id
let curEpoch = -1n, epochStart = 0n, txCount = 0, subId = 0;
const last = () => blocks[blocks.length - 1];
const S = () => last().slot;
const ctx = value => ({ context: { apiVersion: VERSION, slot: S() }, value });
function setClock(slot) {
  const t = BigInt(now()), epoch = BigInt(slot) / BigInt(SPE);
  if (epoch !== curEpoch) { curEpoch = epoch; epochStart = t; }
  svm.setClock(new L.Clock(BigInt(slot), epochStart, epoch, epoch + 1n, t));
}
setClock(0);
const GENESIS = svm.latestBlockhash();
const SHRED_VERSION = (() => { const h = unb58(GENESIS); let a = 0; for (let i = 0; i < 32; i += 2) a ^= h.readUInt16BE(i); return Math.min(a + 1, 0xffff); })();
const FAUCET = Buffer.from(svm.getProgramAccounts(SYS)[0].address); // litesvm's airdrop account
known.add(b58(FAUCET));

const acc = k => { const a = svm.getAccount(k); return a && plain(a); }; // plain account object or null
const plain = a => ({ lamports: a.lamports(), data: Buffer.from(a.data()), owner: Buffer.from(a.owner()), executable: a.executable(), rentEpoch: a.rentEpoch() });

for (const [address, file] of opt.accounts) {
  const j = JSON.parse(fs.readFileSync(file, 'utf8')), a = j.account;
  const data = Array.isArray(a.data) ? (a.data[1] === 'base58' ? unb58(a.data[0]) : Buffer.from(a.data[0], 'base64')) : Buffer.from(a.data || '', 'base64');
  const k = key(address || j.pubkey);
  svm.setAccount(k, new L.Account(BigInt(a.lamports), data, key(a.owner), !!a.executable, BigInt(a.rentEpoch || 0)));
  known.add(b58(k));
}

// ---- transactions: wire format ----
function parseMsg(raw, o, sigs) {
  const rd = n => { if (o + n > raw.length) throw 0; const b = raw.subarray(o, o + n); o += n; return b; };
  const cu16 = () => { let v = 0; for (let s = 0; s <= 14; s += 7) { const b = rd(1)[0]; v |= (b & 0x7f) << s; if (!(b & 0x80)) return v; } throw 0; };
  const list = f => Array.from({ length: cu16() }, f);
  const start = o;
  let version = 'legacy';
  if (raw[o] & 0x80) { version = rd(1)[0] & 0x7f; if (version !== 0) throw 0; }
  const header = [...rd(3)], keys = list(() => rd(32)), bhOffset = o, blockhash = rd(32);
  const ixs = list(() => ({ programIdIndex: rd(1)[0], accounts: [...rd(cu16())], data: rd(cu16()) }));
  const lookups = version === 0 ? list(() => ({ accountKey: rd(32), writableIndexes: [...rd(cu16())], readonlyIndexes: [...rd(cu16())] })) : [];
  const total = keys.length + lookups.reduce((n, l) => n + l.writableIndexes.length + l.readonlyIndexes.length, 0);
  if (o !== raw.length || header[0] > keys.length || header[0] === 0 || (sigs && sigs.length !== header[0])
    || ixs.some(ix => ix.programIdIndex >= keys.length || ix.accounts.some(a => a >= total))) throw 0;
  return { raw, sigs, message: raw.subarray(start), version, header, keys, blockhash, bhOffset, ixs, lookups };
}
function parseTx(raw) {
  let o = 0, n = 0;
  for (let s = 0; s <= 14; s += 7) { const b = raw[o++]; if (b === undefined) throw bad('Invalid params: failed to deserialize transaction'); n |= (b & 0x7f) << s; if (!(b & 0x80)) break; }
  const sigs = [];
  for (let i = 0; i < n; i++, o += 64) sigs.push(raw.subarray(o, o + 64));
  if (raw.length > 1232) throw bad(`Invalid params: transaction too large: ${raw.length} bytes (max: raw 1232)`);
  try { return parseMsg(raw, o, sigs); } catch (e) { throw bad('Invalid params: failed to deserialize transaction'); }
}
function decodeTx(s, encoding) {
  if (typeof s !== 'string') throw bad('Invalid params: expected an encoded transaction');
  if (encoding !== 'base64') throw bad(`Invalid params: unsupported encoding: ${encoding}. Supported encodings: base64`);
  return Buffer.from(s, 'base64');
}
function resolve(p) { // address lookup tables, as loaded at execution time
  const writable = [], readonly = [];
  try {
    for (const l of p.lookups) {
      const d = acc(l.accountKey).data, at = i => { if (56 + 32 * i + 32 > d.length) throw 0; return d.subarray(56 + 32 * i, 88 + 32 * i); };
      writable.push(...l.writableIndexes.map(at)); readonly.push(...l.readonlyIndexes.map(at));
    }
  } catch { return { writable: [], readonly: [] }; }
  return { writable, readonly };
}
const isWritable = (p, loaded, i) => {
  const [nr, nros, nrou] = p.header, nk = p.keys.length;
  return i < nk ? (i < nr ? i < nr - nros : i < nk - nrou) : i < nk + loaded.writable.length;
};
const cuPrice = p => { for (const ix of p.ixs) if (b58(p.keys[ix.programIdIndex]) === COMPUTE_BUDGET && ix.data[0] === 3 && ix.data.length >= 9) return ix.data.readBigUInt64LE(1); return 0n; };
function validBlockhash(p) {
  const h = recent.get(b58(p.blockhash));
  if (h !== undefined && last().blockHeight <= h + 150) return true;
  const ix = p.ixs[0]; // durable nonce: first instruction AdvanceNonceAccount, nonce account holds the blockhash
  if (!ix || !p.keys[ix.programIdIndex].equals(SYS) || ix.data.length < 4 || ix.data.readUInt32LE(0) !== 4) return false;
  const n = acc(p.keys[ix.accounts[0]]);
  return !!n && n.data.length >= 72 && n.data.subarray(40, 72).equals(p.blockhash);
}

// ---- errors, metadata ----
function errJson(e) {
  if (typeof e === 'number') return TXERR[e];
  switch (e.constructor.name) {
    case 'TransactionErrorInstructionError': {
      const x = e.err();
      return { InstructionError: [e.index, typeof x === 'number' ? IXERR[x] : x.constructor.name === 'InstructionErrorCustom' ? { Custom: x.code } : { BorshIoError: x.msg }] };
    }
    case 'TransactionErrorDuplicateInstruction': return { DuplicateInstruction: e.index };
    default: return { [e.constructor.name.replace('TransactionError', '')]: { account_index: e.accountIndex } };
  }
}
const words = s => s.replace(/([a-z])([A-Z])/g, '$1 $2').toLowerCase();
const TXMSG = { BlockhashNotFound: 'Blockhash not found', AccountNotFound: 'Attempt to debit an account but found no record of a prior credit.', AlreadyProcessed: 'This transaction has already been processed', InsufficientFundsForFee: 'Insufficient funds for fee', SignatureFailure: 'Transaction did not pass signature verification' };
function errText(e) {
  if (typeof e === 'string') return TXMSG[e] || words(e);
  if (e.InstructionError) { const [i, x] = e.InstructionError; return `Error processing Instruction ${i}: ${x.Custom !== undefined ? 'custom program error: 0x' + x.Custom.toString(16) : typeof x === 'string' ? words(x) : JSON.stringify(x)}`; }
  return JSON.stringify(e);
}
const retData = m => { const r = m.returnData(), d = Buffer.from(r.data()); return d.length ? { programId: b58(r.programId()), data: [d.toString('base64'), 'base64'] } : null; };
const innerIx = m => m.innerInstructions().map((l, index) => ({
  index, instructions: l.map(ii => { const c = ii.instruction(); return { programIdIndex: c.programIdIndex(), accounts: [...c.accounts()], data: b58(c.data()), stackHeight: ii.stackHeight() }; }),
})).filter(x => x.instructions.length);
function simFailed(err, m) {
  const data = { err, logs: m ? m.logs() : [], accounts: null, unitsConsumed: m ? m.computeUnitsConsumed() : 0, returnData: m ? retData(m) : null, innerInstructions: null };
  return err === 'SignatureFailure' ? new RpcError(-32003, 'Transaction signature verification failure')
    : new RpcError(-32002, `Transaction simulation failed: ${errText(err)}`, data);
}

// ---- tokens ----
function mintInfo(a) {
  if (!a || !TOKEN[b58(a.owner)] || a.data.length < 82 || !a.data[45] || (a.data.length > 82 && (a.data.length <= 165 || a.data[165] !== 1))) return null;
  const d = a.data, opt32 = o => d.readUInt32LE(o) ? b58(d.subarray(o + 4, o + 36)) : null;
  return { mintAuthority: opt32(0), supply: d.readBigUInt64LE(36), decimals: d[44], isInitialized: true, freezeAuthority: opt32(46) };
}
function tokenInfo(a) {
  if (!a || !TOKEN[b58(a.owner)] || a.data.length < 165 || (a.data.length > 165 && a.data[165] !== 2) || !a.data[108]) return null;
  const d = a.data, opt32 = o => d.readUInt32LE(o) ? b58(d.subarray(o + 4, o + 36)) : null, mint = d.subarray(0, 32);
  const mi = mintInfo(acc(mint));
  return {
    mint: b58(mint), owner: b58(d.subarray(32, 64)), amount: d.readBigUInt64LE(64), delegate: opt32(72), state: d[108],
    isNative: d.readUInt32LE(109) ? d.readBigUInt64LE(113) : null, delegatedAmount: d.readBigUInt64LE(121), closeAuthority: opt32(129),
    decimals: mi ? mi.decimals : 0, programId: b58(a.owner),
  };
}
function ui(amount, decimals) {
  const s = amount.toString().padStart(decimals + 1, '0');
  const str = decimals ? (s.slice(0, -decimals) + '.' + s.slice(-decimals)).replace(/\.?0+$/, '') : s;
  return { amount: amount.toString(), decimals, uiAmount: Number(str), uiAmountString: str };
}
const tokenBalances = (keys, accs) => keys.flatMap((k, i) => {
  const t = tokenInfo(accs[i]);
  return t ? [{ accountIndex: i, mint: t.mint, owner: t.owner, programId: t.programId, uiTokenAmount: ui(t.amount, t.decimals) }] : [];
});
const allTokenAccounts = () => Object.keys(TOKEN).flatMap(p => svm.getProgramAccounts(unb58(p)).map(x => {
  const a = plain(x.account()); return { pubkey: b58(x.address), a, t: tokenInfo(a) };
})).filter(x => x.t);

// ---- accounts as JSON ----
function accountJson(a, cfg = {}) {
  if (!a) return null;
  const encoding = cfg.encoding, ds = cfg.dataSlice;
  let d = a.data, data;
  if (ds) d = d.subarray(ds.offset || 0, (ds.offset || 0) + (ds.length || 0));
  if (encoding === 'base64') data = [d.toString('base64'), 'base64'];
  else if (encoding === 'base64+zstd') data = [Buffer.from(zstd.compress(d, 3)).toString('base64'), 'base64+zstd'];
  else throw bad(`Invalid params: unknown encoding ${encoding}`);
  return { data, executable: a.executable, lamports: a.lamports, owner: b58(a.owner), rentEpoch: a.rentEpoch, space: a.data.length };
}
const EMPTY = { lamports: 0n, data: Buffer.alloc(0), owner: SYS, executable: false, rentEpoch: 0n };
function applyFilters(a, filters = []) {
  if (filters.length > 4) throw bad('Invalid params: too many filters provided; max 4');
  return filters.every(f => {
    if (f.dataSize !== undefined) return a.data.length === f.dataSize;
    if (f.memcmp) {
      const m = f.memcmp, b = (() => { try { return unb58(m.bytes); } catch { throw bad('Invalid params: invalid memcmp bytes'); } })();
      return a.data.subarray(m.offset || 0, (m.offset || 0) + b.length).equals(b);
    }
    throw bad('Invalid params: unknown filter');
  });
}

// ---- landing transactions and blocks ----
function snapshot(keys) { const accs = keys.map(acc); return { accs, bal: accs.map(a => (a ? a.lamports : 0n)) }; }
function land(p, loaded, keys, pre, res) {
  const failed = res instanceof L.FailedTransactionMetadata, m = failed ? res.meta() : res, post = snapshot(keys);
  const fee = pre.bal.reduce((x, y) => x + y, 0n) - post.bal.reduce((x, y) => x + y, 0n);
  if (failed && fee <= 0n) throw simFailed(errJson(res.err()), m); // rejected before execution: nothing changed
  const err = failed ? errJson(res.err()) : null, rd = retData(m);
  const rec = {
    p, sig: b58(p.sigs[0]), keys, writable: keys.map((_, i) => isWritable(p, loaded, i)),
    meta: Object.assign({
      err, status: err ? { Err: err } : { Ok: null }, fee, preBalances: pre.bal, postBalances: post.bal, innerInstructions: innerIx(m),
      logMessages: m.logs(), preTokenBalances: tokenBalances(keys, pre.accs), postTokenBalances: tokenBalances(keys, post.accs), rewards: [],
      loadedAddresses: { writable: loaded.writable.map(b58), readonly: loaded.readonly.map(b58) },
    }, rd && { returnData: rd }, { computeUnitsConsumed: m.computeUnitsConsumed() }),
  };
  const memos = p.ixs.filter(ix => MEMO.includes(b58(p.keys[ix.programIdIndex]))).map(ix => `[${ix.data.length}] ${ix.data.toString('utf8')}`);
  rec.memo = memos.length ? memos.join('; ') : null;
  txs.set(rec.sig, rec); txCount++;
  for (const k of new Set(keys.map(b58))) { known.add(k); if (!addrSigs.has(k)) addrSigs.set(k, []); addrSigs.get(k).push(rec); }
  makeBlock([rec]);
  return rec.sig;
}
function makeBlock(list) {
  const parent = last(), slot = parent ? parent.slot + 1 : 0;
  svm.expireBlockhash();
  const b = {
    slot, parentSlot: parent ? parent.slot : 0, previousBlockhash: parent ? parent.blockhash : GENESIS, blockhash: svm.latestBlockhash(),
    blockTime: now(), blockHeight: blocks.length, txs: list,
  };
  list.forEach(r => { r.block = b; });
  blocks.push(b); recent.set(b.blockhash, b.blockHeight);
  setClock(slot + 1); // the working bank is the next slot
  svm.setSlotHashes(blocks.slice(-512).reverse().map(x => ({ slot: BigInt(x.slot), hash: x.blockhash })));
  notify(b);
}
function sendTx(p, cfg) {
  if (!validBlockhash(p)) throw simFailed('BlockhashNotFound');
  const loaded = resolve(p), keys = [...p.keys, ...loaded.writable, ...loaded.readonly];
  if (!cfg.skipPreflight) {
    const r = svm.simulateVersionedTransaction(p.raw);
    if (r instanceof L.FailedTransactionMetadata) throw simFailed(errJson(r.err()), r.meta());
  }
  const pre = snapshot(keys);
  return land(p, loaded, keys, pre, svm.sendVersionedTransaction(p.raw));
}
function legacyTx(sig, keys, header, blockhash, ixs) {
  const msg = Buffer.concat([Buffer.from(header), enc16(keys.length), ...keys, unb58(blockhash), enc16(ixs.length),
    ...ixs.flatMap(([pi, accts, data]) => [Buffer.from([pi]), enc16(accts.length), Buffer.from(accts), enc16(data.length), data])]);
  return Buffer.concat([enc16(1), sig, msg]);
}
function airdrop(to, lamports) {
  const keys = [FAUCET, to, SYS], bh = svm.latestBlockhash(), pre = snapshot(keys);
  const res = svm.airdrop(to, lamports);
  if (!res) throw new RpcError(-32603, 'Internal error: airdrop failed');
  const m = res instanceof L.FailedTransactionMetadata ? res.meta() : res, data = Buffer.alloc(12);
  data.writeUInt32LE(2, 0); data.writeBigUInt64LE(lamports, 4);
  // the airdrop transaction litesvm signed: a System transfer from its airdrop account
  const p = parseTx(legacyTx(Buffer.from(m.signature()), keys, [1, 0, 1], bh, [[2, [0, 1], data]]));
  return land(p, { writable: [], readonly: [] }, keys, pre, res);
}
const NATIVE_LOADER = 'NativeLoader1111111111111111111111111111111', PRECOMPILES = ['Ed25519SigVerify111111111111111111111111111', 'KeccakSecp256k11111111111111111111111111111', 'Secp256r1SigVerify1111111111111111111111111'];
function feeForMessage(p) { // per-signature fee plus priority fee (compute-unit price x limit)
  let limit = null, defaultLimit = 0, sigs = BigInt(p.header[0]);
  for (const ix of p.ixs) {
    const prog = p.keys[ix.programIdIndex], a = acc(prog), id = b58(prog);
    if (PRECOMPILES.includes(id) && ix.data.length) sigs += BigInt(ix.data[0]);
    if (id === COMPUTE_BUDGET && ix.data[0] === 2 && ix.data.length >= 5) limit = ix.data.readUInt32LE(1);
    defaultLimit += a && b58(a.owner) === NATIVE_LOADER ? 3000 : 200000; // builtins reserve less
  }
  limit = limit === null ? Math.min(defaultLimit, 1400000) : limit;
  return LAMPORTS_PER_SIGNATURE * sigs + (cuPrice(p) * BigInt(limit) + 999999n) / 1000000n;
}
// Ask litesvm itself (simulated, unsigned) for the stake minimum delegation and the per-signature fee.
let LAMPORTS_PER_SIGNATURE = 0n, STAKE_MIN = 0n;
{
  const tx = legacyTx(Buffer.alloc(64), [FAUCET, STAKE], [1, 0, 1], svm.latestBlockhash(), [[1, [], Buffer.from([13, 0, 0, 0])]]);
  svm.setSigverify(false);
  const r = svm.simulateLegacyTransaction(tx);
  svm.setSigverify(true);
  if (!(r instanceof L.FailedTransactionMetadata)) {
    const post = r.postAccounts().find(x => Buffer.from(x.address).equals(FAUCET));
    LAMPORTS_PER_SIGNATURE = acc(FAUCET).lamports - post.account().lamports();
    const d = Buffer.from(r.meta().returnData().data());
    if (d.length >= 8) STAKE_MIN = d.readBigUInt64LE(0);
  }
}
makeBlock([]); // block 0

// ---- encoding transactions and blocks for replies ----
function versionCheck(rec, maxV) {
  if (rec.p.version !== 'legacy' && (maxV === undefined || maxV === null || maxV < rec.p.version))
    throw new RpcError(-32015, `Transaction version (${rec.p.version}) is not supported by the requesting client. Please try the request again with the following configuration parameter: "maxSupportedTransactionVersion": ${rec.p.version}`);
}
const txEncoding = cfg => { if (cfg.encoding !== 'base64') throw bad(`Invalid params: unknown variant \`${cfg.encoding}\`, expected \`base64\``); };
function encodeTx(rec, cfg) {
  const maxV = cfg.maxSupportedTransactionVersion;
  txEncoding(cfg); versionCheck(rec, maxV);
  const o = { transaction: [rec.p.raw.toString('base64'), 'base64'], meta: rec.meta };
  if (maxV !== undefined && maxV !== null) o.version = rec.p.version;
  return o;
}
function blockJson(b, cfg) {
  const details = cfg.transactionDetails || 'full', o = (txEncoding(cfg), { blockHeight: b.blockHeight, blockTime: b.blockTime, blockhash: b.blockhash, parentSlot: b.parentSlot, previousBlockhash: b.previousBlockhash });
  if (details !== 'full') throw bad(`Invalid params: unknown transactionDetails ${details}`);
  o.transactions = b.txs.map(r => encodeTx(r, cfg));
  if (cfg.rewards !== false && cfg.showRewards !== false) o.rewards = [];
  return o;
}
const blockAt = slot => { const b = blocks[slot]; if (!Number.isInteger(slot) || !b) throw new RpcError(-32004, `Block not available for slot ${slot}`); return b; };
const cfgOf = c => (typeof c === 'string' ? { encoding: c } : c || {});
const status = r => ({ slot: r.block.slot, confirmations: null, err: r.meta.err, status: r.meta.status, confirmationStatus: 'finalized' });

// ---- JSON-RPC methods ----
const inflation = { initial: 0.08, terminal: 0.015, taper: 0.15, foundation: 0.05, foundationTerm: 7.0 };
const M = {
  getHealth: () => 'ok',
  getVersion: () => ({ 'solana-core': VERSION, 'feature-set': FEATURE_SET }),
  getIdentity: () => ({ identity: IDENTITY }),
  getGenesisHash: () => GENESIS,
  getClusterNodes: () => [{ pubkey: IDENTITY, gossip: null, tpu: null, tpuQuic: null, rpc: `127.0.0.1:${opt.port}`, pubsub: `127.0.0.1:${opt.port}`, version: VERSION, featureSet: FEATURE_SET, shredVersion: SHRED_VERSION }],
  getVoteAccounts: ([c = {}]) => ({
    current: !c.votePubkey || c.votePubkey === VOTE ? [{ votePubkey: VOTE, nodePubkey: IDENTITY, activatedStake: 0, epochVoteAccount: true, commission: 0, lastVote: S(), epochCredits: [], rootSlot: S() }] : [],
    delinquent: [],
  }),
  getInflationGovernor: () => inflation,
  getInflationRate: () => {
    const epoch = Math.floor(S() / SPE), year = (epoch * SPE) / (365.242199 * 24 * 3600 * 160 / 64);
    const total = Math.max(inflation.initial * Math.pow(1 - inflation.taper, year), inflation.terminal), foundation = year < inflation.foundationTerm ? total * inflation.foundation : 0;
    return { total, validator: total - foundation, foundation, epoch };
  },
  getInflationReward: ([addrs = []]) => addrs.map(a => (key(a), null)), // no stake, so no rewards are paid
  getSupply: () => {
    let total = 0n;
    for (const k of known) total += svm.getBalance(unb58(k)) || 0n;
    return ctx({ total, circulating: total, nonCirculating: 0, nonCirculatingAccounts: [] });
  },
  getStakeMinimumDelegation: () => ctx(STAKE_MIN),
  getLargestAccounts: ([c = {}]) => ctx(c.filter === 'nonCirculating' ? [] :
    [...known].map(address => ({ address, lamports: svm.getBalance(unb58(address)) || 0n })).filter(x => x.lamports > 0n).sort((a, b) => (b.lamports > a.lamports ? 1 : b.lamports < a.lamports ? -1 : 0)).slice(0, 20)),

  getAccountInfo: ([a, c]) => ctx(accountJson(acc(key(a)), cfgOf(c))),
  getMultipleAccounts: ([list, c]) => {
    if (!Array.isArray(list) || list.length > 100) throw bad('Invalid params: expected at most 100 addresses');
    const keys = list.map(a => key(a));
    return ctx(keys.map(k => accountJson(acc(k), cfgOf(c))));
  },
  getProgramAccounts: ([prog, c = {}]) => {
    const value = svm.getProgramAccounts(key(prog)).map(x => ({ pubkey: b58(x.address), a: plain(x.account()) }))
      .filter(x => applyFilters(x.a, c.filters)).map(x => ({ pubkey: x.pubkey, account: accountJson(x.a, c) }));
    return ctx(value);
  },
  getBalance: ([a]) => ctx(svm.getBalance(key(a)) || 0n),
  getMinimumBalanceForRentExemption: ([len = 0]) => svm.minimumBalanceForRentExemption(BigInt(len)),

  getTokenAccountBalance: ([a]) => {
    const t = tokenInfo(acc(key(a)));
    if (!t) throw bad('Invalid param: not a Token account');
    return ctx(ui(t.amount, t.decimals));
  },
  getTokenSupply: ([a]) => {
    const m = mintInfo(acc(key(a)));
    if (!m) throw bad('Invalid param: not a Token mint');
    return ctx(ui(m.supply, m.decimals));
  },
  getTokenLargestAccounts: ([a]) => {
    const mint = b58(key(a));
    if (!mintInfo(acc(unb58(mint)))) throw bad('Invalid param: not a Token mint');
    return ctx(allTokenAccounts().filter(x => x.t.mint === mint).sort((x, y) => (y.t.amount > x.t.amount ? 1 : y.t.amount < x.t.amount ? -1 : 0))
      .slice(0, 20).map(x => ({ address: x.pubkey, ...ui(x.t.amount, x.t.decimals) })));
  },
  getTokenAccountsByOwner: ([o, f, c]) => tokenAccountsBy('owner', o, f, c),
  getTokenAccountsByDelegate: ([o, f, c]) => tokenAccountsBy('delegate', o, f, c),

  sendTransaction: ([s, c = {}]) => sendTx(parseTx(decodeTx(s, c.encoding)), c),
  simulateTransaction: ([s, c = {}]) => {
    if (c.sigVerify && c.replaceRecentBlockhash) throw bad('Invalid params: sigVerify may not be used with replaceRecentBlockhash');
    let raw = decodeTx(s, c.encoding), p = parseTx(raw), replacementBlockhash = null;
    if (c.replaceRecentBlockhash) {
      raw = Buffer.from(raw); unb58(last().blockhash).copy(raw, p.bhOffset); p = parseTx(raw);
      replacementBlockhash = { blockhash: last().blockhash, lastValidBlockHeight: last().blockHeight + 150 };
    } else if (!validBlockhash(p)) return ctx({ err: 'BlockhashNotFound', logs: [], accounts: null, unitsConsumed: 0, returnData: null, innerInstructions: null, replacementBlockhash });
    const wanted = c.accounts ? (c.accounts.addresses || []).map(a => key(a)) : null;
    svm.setSigverify(!!c.sigVerify);
    let r;
    try { r = svm.simulateVersionedTransaction(raw); } finally { svm.setSigverify(true); }
    const failed = r instanceof L.FailedTransactionMetadata, m = r.meta(), post = failed ? [] : r.postAccounts();
    const accounts = wanted && !failed ? wanted.map(k => { const x = post.find(y => Buffer.from(y.address).equals(k)); return accountJson(x ? plain(x.account()) : acc(k), c.accounts); }) : null;
    return ctx({
      err: failed ? errJson(r.err()) : null, logs: m.logs(), accounts, unitsConsumed: m.computeUnitsConsumed(), returnData: retData(m),
      innerInstructions: null, replacementBlockhash,
    });
  },
  requestAirdrop: ([a, lamports]) => {
    const k = key(a);
    if (!Number.isSafeInteger(lamports) || lamports <= 0) throw bad('Invalid params: lamports must be a positive integer');
    return airdrop(k, BigInt(lamports));
  },
  getLatestBlockhash: () => ctx({ blockhash: last().blockhash, lastValidBlockHeight: last().blockHeight + 150 }),
  isBlockhashValid: ([h]) => { key(h); const x = recent.get(h); return ctx(x !== undefined && last().blockHeight <= x + 150); },
  getFeeForMessage: ([s]) => {
    let p;
    try { const raw = Buffer.from(s, 'base64'); p = parseMsg(raw, 0, null); } catch { throw bad('Invalid params: failed to deserialize message'); }
    return ctx(validBlockhash(p) ? feeForMessage(p) : null);
  },
  getSignatureStatuses: ([sigs = []]) => {
    if (sigs.length > 256) throw bad('Invalid params: Too many inputs provided; max 256');
    return ctx(sigs.map(s => { sigOf(s); const r = txs.get(s); return r ? status(r) : null; }));
  },
  getSignaturesForAddress: ([a, c = {}]) => {
    let list = (addrSigs.get(b58(key(a))) || []).slice().reverse();
    const limit = c.limit === undefined ? 1000 : c.limit;
    if (limit < 1 || limit > 1000) throw bad('Invalid params: limit must be between 1 and 1000');
    if (c.before) { sigOf(c.before); const i = list.findIndex(r => r.sig === c.before); list = i < 0 ? [] : list.slice(i + 1); }
    if (c.until) { sigOf(c.until); const i = list.findIndex(r => r.sig === c.until); if (i >= 0) list = list.slice(0, i); }
    return list.slice(0, limit).map(r => ({ signature: r.sig, slot: r.block.slot, err: r.meta.err, memo: r.memo, blockTime: r.block.blockTime, confirmationStatus: 'finalized' }));
  },
  getTransaction: ([s, c]) => {
    const r = txs.get(sigOf(s));
    if (!r) return null;
    const e = encodeTx(r, cfgOf(c));
    return Object.assign({ slot: r.block.slot, blockTime: r.block.blockTime }, e);
  },

  getBlock: ([slot, c]) => blockJson(blockAt(slot), cfgOf(c)),
  getBlocks: ([start, end]) => {
    const hi = Math.min(typeof end === 'number' ? end : S(), S());
    if (hi - start > 500000) throw bad('Invalid params: Slot range too large; max 500000');
    return blocks.filter(b => b.slot >= start && b.slot <= hi).map(b => b.slot);
  },
  getBlocksWithLimit: ([start, limit]) => {
    if (limit > 500000) throw bad('Invalid params: Limit too large; max 500000');
    return blocks.filter(b => b.slot >= start).slice(0, limit).map(b => b.slot);
  },
  getBlockTime: ([slot]) => blockAt(slot).blockTime,
  getBlockHeight: () => last().blockHeight,
  getBlockCommitment: ([slot]) => ({ commitment: blocks[slot] ? new Array(32).fill(0) : null, totalStake: 0 }),
  getBlockProduction: ([c = {}]) => {
    const first = c.range ? c.range.firstSlot : Math.floor(S() / SPE) * SPE, lastSlot = c.range && c.range.lastSlot != null ? c.range.lastSlot : S();
    if (lastSlot > S()) throw bad(`Invalid params: lastSlot, ${lastSlot}, cannot be greater than current slot, ${S()}`);
    const produced = blocks.filter(b => b.slot >= first && b.slot <= lastSlot).length;
    const byIdentity = !c.identity || c.identity === IDENTITY ? { [IDENTITY]: [Math.max(lastSlot - first + 1, 0), produced] } : {};
    return ctx({ byIdentity, range: { firstSlot: first, lastSlot } });
  },
  getSlot: () => S(),
  getSlotLeader: () => IDENTITY,
  getSlotLeaders: ([start, limit]) => {
    if (!(limit >= 0 && limit <= 5000)) throw bad('Invalid params: limit must be between 0 and 5000');
    return new Array(limit).fill(IDENTITY);
  },
  getEpochInfo: () => ({ absoluteSlot: S(), blockHeight: last().blockHeight, epoch: Math.floor(S() / SPE), slotIndex: S() % SPE, slotsInEpoch: SPE, transactionCount: txCount }),
  getEpochSchedule: () => {
    const e = svm.getEpochSchedule();
    return { slotsPerEpoch: e.slotsPerEpoch, leaderScheduleSlotOffset: e.leaderScheduleSlotOffset, warmup: e.warmup, firstNormalEpoch: e.firstNormalEpoch, firstNormalSlot: e.firstNormalSlot };
  },
  getLeaderSchedule: ([slot, c]) => {
    if (slot && typeof slot === 'object') { c = slot; slot = null; }
    const epoch = Math.floor((slot === undefined || slot === null ? S() : slot) / SPE);
    if (epoch > Math.floor(S() / SPE) + 1) return null;
    c = cfgOf(c);
    return !c.identity || c.identity === IDENTITY ? { [IDENTITY]: Array.from({ length: SPE }, (_, i) => i) } : {};
  },
  getTransactionCount: () => txCount,
  getRecentPerformanceSamples: ([limit = 720]) => {
    if (limit > 720) throw bad('Invalid params: Invalid limit; max 720');
    const t0 = blocks[0].blockTime, groups = new Map();
    for (const b of blocks) {
      const g = Math.floor((b.blockTime - t0) / 60);
      const s = groups.get(g) || { slot: 0, numTransactions: 0, numSlots: 0, samplePeriodSecs: 60, numNonVoteTransactions: 0 };
      s.slot = b.slot; s.numSlots++; s.numTransactions += b.txs.length; s.numNonVoteTransactions += b.txs.length;
      groups.set(g, s);
    }
    return [...groups.values()].reverse().slice(0, limit);
  },
  getRecentPrioritizationFees: ([addrs = []]) => {
    if (addrs.length > 128) throw bad('Invalid params: Too many inputs provided; max 128');
    const wanted = addrs.map(a => b58(key(a)));
    return blocks.slice(-150).map(b => {
      const fees = a => b.txs.filter(r => a === null || r.keys.some((k, i) => r.writable[i] && b58(k) === a)).map(r => cuPrice(r.p));
      const min = l => (l.length ? l.reduce((x, y) => (y < x ? y : x)) : 0n);
      const fee = wanted.length ? wanted.map(a => min(fees(a))).reduce((x, y) => (y > x ? y : x), 0n) : min(fees(null));
      return { slot: b.slot, prioritizationFee: fee };
    });
  },
  getFirstAvailableBlock: () => blocks[0].slot,
  minimumLedgerSlot: () => blocks[0].slot,
  getMaxRetransmitSlot: () => S(),
  getMaxShredInsertSlot: () => S(),
  getHighestSnapshotSlot: () => { throw new RpcError(-32008, 'No snapshot'); },
};
function tokenAccountsBy(field, who, filter, c) {
  who = b58(key(who));
  if (!filter || typeof filter !== 'object') throw bad('Invalid params: expected {mint} or {programId}');
  let mint = null, program = null;
  if (filter.mint) {
    const m = acc(key(filter.mint));
    if (!mintInfo(m)) throw bad('Invalid param: could not find mint');
    mint = b58(key(filter.mint));
  } else if (filter.programId) {
    program = b58(key(filter.programId));
    if (!TOKEN[program]) throw bad('Invalid param: unrecognized Token program id');
  } else throw bad('Invalid params: expected {mint} or {programId}');
  return ctx(allTokenAccounts().filter(x => x.t[field] === who && (!mint || x.t.mint === mint) && (!program || x.t.programId === program))
    .map(x => ({ pubkey: x.pubkey, account: accountJson(x.a, cfgOf(c)) })));
}

function call(req) {
  if (!req || typeof req !== 'object' || req.jsonrpc !== '2.0' || typeof req.method !== 'string') return { jsonrpc: '2.0', error: { code: -32600, message: 'Invalid request' }, id: req && req.id !== undefined ? req.id : null };
  const id = req.id === undefined ? null : req.id, f = M[req.method];
  if (!f) return { jsonrpc: '2.0', error: { code: -32601, message: 'Method not found' }, id };
  try {
    const params = req.params == null ? [] : req.params;
    if (!Array.isArray(params)) throw bad('Invalid params: expected an array');
    const mcs = params.find(x => x && typeof x === 'object' && x.minContextSlot !== undefined);
    if (mcs && mcs.minContextSlot > S()) throw new RpcError(-32016, 'Minimum context slot has not been reached', { contextSlot: S() });
    return { jsonrpc: '2.0', result: f(params), id };
  } catch (e) {
    if (!(e instanceof RpcError)) { e = e instanceof TypeError || e instanceof RangeError || e instanceof SyntaxError ? bad(`Invalid params: ${e.message}`) : new RpcError(-32603, `Internal error: ${e.message}`); }
    return { jsonrpc: '2.0', error: Object.assign({ code: e.code, message: e.message }, e.data !== undefined && { data: e.data }), id };
  }
}
const out = v => JSON.stringify(v, (k, x) => (typeof x === 'bigint' ? (x <= 9007199254740991n ? Number(x) : `@@${x}@@`) : x)).replace(/"@@(\d+)@@"/g, '$1');

// ---- websocket subscriptions ----
const acctState = k => { const a = acc(k); return a ? `${a.lamports}:${b58(a.owner)}:${a.executable}:${a.data.toString('base64')}` : ''; };
const send = (ws, v) => { if (ws.readyState === 1) ws.send(out(v)); };
const notification = (method, subscription, result) => ({ jsonrpc: '2.0', method, params: { result, subscription } });
function notify(b) {
  for (const [id, s] of subs) {
    try {
      if (s.kind === 'slot') send(s.ws, notification('slotNotification', id, { parent: b.parentSlot, root: b.slot, slot: b.slot }));
      else if (s.kind === 'account') {
        const st = acctState(s.key);
        if (st !== s.last) { s.last = st; send(s.ws, notification('accountNotification', id, { context: { slot: b.slot }, value: accountJson(acc(s.key) || EMPTY, s.cfg) })); }
      } else if (s.kind === 'signature') {
        const r = b.txs.find(x => x.sig === s.key);
        if (!r) continue;
        send(s.ws, notification('signatureNotification', id, { context: { slot: b.slot }, value: { err: r.meta.err } }));
        subs.delete(id);
      } else if (s.kind === 'block') {
        const list = s.key ? b.txs.filter(r => r.keys.some(k => b58(k) === s.key)) : b.txs;
        if (s.key && !list.length) continue;
        let value;
        try { value = { slot: b.slot, err: null, block: blockJson({ ...b, txs: list }, s.cfg) }; } catch (e) { value = { slot: b.slot, err: e.message, block: null }; }
        send(s.ws, notification('blockNotification', id, { context: { slot: b.slot }, value }));
      }
    } catch (e) { console.error('notification failed', e); }
  }
}
const WS = {
  accountSubscribe: (ws, [a, c]) => { const k = key(a); return { kind: 'account', key: k, cfg: cfgOf(c), last: acctState(k) }; },
  slotSubscribe: () => ({ kind: 'slot' }),
  signatureSubscribe: (ws, [s, c]) => ({ kind: 'signature', key: sigOf(s), cfg: cfgOf(c) }),
  blockSubscribe: (ws, [f, c]) => {
    const k = f === 'all' ? null : f && f.mentionsAccountOrProgram ? b58(key(f.mentionsAccountOrProgram)) : (() => { throw bad('Invalid params: expected "all" or {mentionsAccountOrProgram}'); })();
    return { kind: 'block', key: k, cfg: cfgOf(c) };
  },
};
function wsMessage(ws, text) {
  let req;
  try { req = JSON.parse(text); } catch { return send(ws, { jsonrpc: '2.0', error: { code: -32700, message: 'Parse error' }, id: null }); }
  const id = req && req.id !== undefined ? req.id : null, params = (req && req.params) || [];
  try {
    const m = req && req.method;
    if (WS[m]) {
      const s = Object.assign(WS[m](ws, params), { ws }), sid = ++subId;
      subs.set(sid, s);
      send(ws, { jsonrpc: '2.0', result: sid, id });
      const r = s.kind === 'signature' && txs.get(s.key); // already landed: notify at once, like a node would
      if (r) { send(ws, notification('signatureNotification', sid, { context: { slot: r.block.slot }, value: { err: r.meta.err } })); subs.delete(sid); }
    } else send(ws, call(req));
  } catch (e) {
    send(ws, { jsonrpc: '2.0', error: { code: e.code || -32603, message: e.message }, id });
  }
}

// ---- HTTP server ----
const server = http.createServer((req, res) => {
  if (req.method !== 'POST') { res.writeHead(405); return res.end(); }
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    let body, reply;
    try { body = JSON.parse(Buffer.concat(chunks).toString('utf8')); } catch { reply = { jsonrpc: '2.0', error: { code: -32700, message: 'Parse error' }, id: null }; }
    if (!reply) reply = call(body);
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(out(reply));
  });
});
const wss = new WebSocketServer({ server, perMessageDeflate: true });
wss.on('connection', ws => {
  ws.on('message', d => wsMessage(ws, d.toString()));
  ws.on('close', () => { for (const [id, s] of subs) if (s.ws === ws) subs.delete(id); });
});
zstd.init().then(() => server.listen(opt.port, '127.0.0.1', () => console.log(`listening on 127.0.0.1:${opt.port}`)));
