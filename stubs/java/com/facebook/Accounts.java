// Stand-in for the Facebook SDK 3 (not the real SDK): reads the test accounts file that plays
// the part of Facebook's user base. Shared with the stub server.
package com.facebook;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Accounts file: system property {@code facebook.accounts} (default
 * {@code stubs/facebook/accounts.json}, relative to the working directory). The signed-in
 * account is the id in system property {@code facebook.account} (default: the first account).
 */
final class Accounts {

    static final String FILE_PROPERTY = "facebook.accounts";
    static final String ACCOUNT_PROPERTY = "facebook.account";
    static final String DEFAULT_FILE = "stubs/facebook/accounts.json";

    static final class Account {
        final String id;
        final String name;
        final String firstName;
        final String lastName;
        final String token;

        Account(JsonObject o) {
            id = string(o, "id");
            name = string(o, "name");
            firstName = string(o, "first_name");
            lastName = string(o, "last_name");
            token = string(o, "token");
        }

        private static String string(JsonObject o, String key) {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    private Accounts() {
    }

    static List<Account> load() throws IOException {
        Path path = Paths.get(System.getProperty(FILE_PROPERTY, DEFAULT_FILE));
        List<Account> accounts = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonArray()) {
                accounts.add(new Account(e.getAsJsonObject()));
            }
        } catch (RuntimeException e) {
            throw new IOException("Unreadable Facebook accounts file " + path.toAbsolutePath(), e);
        }
        return accounts;
    }

    /** The account this device signs in as. */
    static Account signedIn() throws IOException {
        List<Account> accounts = load();
        String id = System.getProperty(ACCOUNT_PROPERTY);
        if (id == null || id.isEmpty()) {
            if (accounts.isEmpty()) {
                throw new IOException("No Facebook account in the accounts file");
            }
            return accounts.get(0);
        }
        for (Account a : accounts) {
            if (id.equals(a.id)) {
                return a;
            }
        }
        throw new IOException("No Facebook account with id " + id);
    }

    /** The account owning an access token, or null. */
    static Account byToken(String token) throws IOException {
        if (token == null) {
            return null;
        }
        for (Account a : load()) {
            if (token.equals(a.token)) {
                return a;
            }
        }
        return null;
    }
}
