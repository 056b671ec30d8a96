/*
 * Shared constants for setting up users: template and package names for user things, the built-in
 * usernames, and the initial Administrator password hash with the parameters it was derived with.
 * The class holds only static constants and has a private constructor.
 */
package com.brilabex.security.users;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since={6, 6}, canInstantiate = true)
public final class DefaultUsers
{
    private DefaultUsers() { }

    /**********************************************************************
     * Constants for creating User Things and initial Users
     **********************************************************************/
    // User Thing identifiers
    public static final String USER_THING_TEMPLATE = "User";
    public static final String USER_THING_PACKAGE = "UserThing";
    
    // Default Usernames
    public static final String SUPERUSER_USER_NAME = "SuperUser";
    public static final String ADMINISTRATOR_USER_NAME = "Administrator";
    public static final String METRICS_USER_NAME = "MetricsUser";
    public static final String SYSTEM_USER_NAME = "System";

    // Initial Administrator password hash and its hashing parameters
    public static final String INITIAL_ADMINISTRATOR_PASSWORD_HASH = "100000:2b547ea71c87f460c8340f8cfef35f8d5e1ba4124f10bc3f59735ebbe7ca6b6b3710bf9edb8a256fa11aa866747b857844a4ff87aaa502dfd7c560d476755c25:b95bb5ad814cf05e6cc5d8db6f2347061c386f28f43511bd1aa78adabde01b04d53c3d9d8becee264d6c068e6466846118523e8aafbb0f818692bff508bc76d5";
    // Standard Java SecretKeyFactory name for PBKDF2 with HMAC-SHA512; a candidate password is
    // only comparable to the stored hash if it is derived with this algorithm and the size and
    // count below.
    public static final String INITIAL_ADMINISTRATOR_PASSWORD_HASH_ALGORITHM = "PBKDF2WithHmacSHA512";
    
    public static final Integer INITIAL_ADMINISTRATOR_PASSWORD_HASH_SALT_SIZE_IN_BYTES = 64;
    // 64 bytes is 512 bits, the full HMAC-SHA512 output length, so PBKDF2 needs exactly one output
    // block.
    public static final Integer INITIAL_ADMINISTRATOR_PASSWORD_HASH_SIZE_IN_BYTES = 64;
    // Each PBKDF2 output block costs this many HMAC-SHA512 rounds; with the single 64-byte block
    // above, that is 100000 rounds per derivation.
    public static final Integer INITIAL_ADMINISTRATOR_PASSWORD_HASH_ITERATION_COUNT = 100000;
}
