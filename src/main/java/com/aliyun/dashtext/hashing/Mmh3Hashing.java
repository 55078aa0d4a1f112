/*
 * Default token hasher; tests pin the id for "hello", so changing the seed or charset changes
 * every stored id.
 */
package com.aliyun.dashtext.hashing;

import org.apache.commons.codec.digest.MurmurHash3;

import java.nio.charset.StandardCharsets;

/**
 * 32-bit MurmurHash3 (x86, seed 0) of the UTF-8 bytes, returned unsigned so ids are never negative.
 */
public class Mmh3Hashing implements BaseHashing {
    @Override
    public long hash32(String text) {
        // toUnsignedLong adds 2^32 to negative ints, so an int of -1 becomes 4294967295.
        return Integer.toUnsignedLong(MurmurHash3.hash32x86(text.getBytes(StandardCharsets.UTF_8)));
    }
}
