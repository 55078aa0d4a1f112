/*
 * Contract that turns text into an ordered token list and may reject bad input.
 */
package com.aliyun.dashtext.tokenizer;

import com.aliyun.dashtext.common.DashTextException;

import java.util.List;

public interface BaseTokenizer {
    List<String> tokenize(String text) throws DashTextException;
}
