// window.e2eeClient: unlocks the private key that localStorage keeps under
// 'voxi_encrypted_private_key' (format in README) with WebCrypto.
(function (global) {
    var subtle = global.crypto.subtle;
    var privateKey = null;

    function base64Bytes(text) {
        return Uint8Array.from(atob(text), function (c) { return c.charCodeAt(0); });
    }

    global.e2eeClient = {
        // Resolves to the PEM text, or to null when AES-GCM finds the password wrong.
        decryptPrivateKeyWithPassword: async function (encryptedKey, password) {
            var stored = JSON.parse(encryptedKey);
            var passwordKey = await subtle.importKey('raw', new TextEncoder().encode(password), 'PBKDF2', false, ['deriveKey']);
            var aesKey = await subtle.deriveKey(
                { name: 'PBKDF2', salt: base64Bytes(stored.salt), iterations: stored.iterations, hash: 'SHA-256' },
                passwordKey, { name: 'AES-GCM', length: 256 }, false, ['decrypt']);
            try {
                var pem = await subtle.decrypt({ name: 'AES-GCM', iv: base64Bytes(stored.iv) }, aesKey, base64Bytes(stored.data));
                return new TextDecoder().decode(pem);
            } catch (e) {
                return null;
            }
        },

        importPrivateKeyFromPem: async function (pem) {
            var der = base64Bytes(pem.replace(/-----[^-]+-----|\s/g, ''));
            privateKey = await subtle.importKey('pkcs8', der, { name: 'RSA-OAEP', hash: 'SHA-256' }, false, ['decrypt']);
        },

        isInitialized: function () {
            return privateKey !== null;
        }
    };
})(window);
