// Node's test runner on the assets' e2ee.js, with a key stored in README's format.
const test = require('node:test');
const assert = require('node:assert');

globalThis.window = globalThis;
require('../../main/assets/e2ee.js');

async function storedKey(password) {
    const subtle = crypto.subtle;
    const pair = await subtle.generateKey(
        { name: 'RSA-OAEP', modulusLength: 2048, publicExponent: new Uint8Array([1, 0, 1]), hash: 'SHA-256' },
        true, ['encrypt', 'decrypt']);
    const base64 = (bytes) => Buffer.from(bytes).toString('base64');
    const pem = '-----BEGIN PRIVATE KEY-----\n'
        + base64(await subtle.exportKey('pkcs8', pair.privateKey)).replace(/.{64}/g, '$&\n')
        + '\n-----END PRIVATE KEY-----\n';
    const salt = crypto.getRandomValues(new Uint8Array(16));
    const iv = crypto.getRandomValues(new Uint8Array(12));
    const passwordKey = await subtle.importKey('raw', new TextEncoder().encode(password), 'PBKDF2', false, ['deriveKey']);
    const aesKey = await subtle.deriveKey({ name: 'PBKDF2', salt, iterations: 100000, hash: 'SHA-256' },
        passwordKey, { name: 'AES-GCM', length: 256 }, false, ['encrypt']);
    const data = await subtle.encrypt({ name: 'AES-GCM', iv }, aesKey, new TextEncoder().encode(pem));
    return { pem, stored: JSON.stringify({ salt: base64(salt), iv: base64(iv), iterations: 100000, data: base64(data) }) };
}

test('a wrong password gives null and leaves the client locked; the right one unlocks it', async () => {
    const { pem, stored } = await storedKey('секрет');
    assert.strictEqual(await e2eeClient.decryptPrivateKeyWithPassword(stored, 'не тот'), null);
    assert.strictEqual(e2eeClient.isInitialized(), false);
    const decrypted = await e2eeClient.decryptPrivateKeyWithPassword(stored, 'секрет');
    assert.strictEqual(decrypted, pem);
    await e2eeClient.importPrivateKeyFromPem(decrypted);
    assert.strictEqual(e2eeClient.isInitialized(), true);
});
