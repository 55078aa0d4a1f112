/*
 * Contract that maps a token string to a 32-bit id held in a long.
 */
package com.aliyun.dashtext.hashing;

public interface BaseHashing {
    long hash32(String text);
}
