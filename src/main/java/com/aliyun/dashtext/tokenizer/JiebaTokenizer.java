/*
 * Default tokenizer. It runs Jieba in search mode over the text, filters out tokens without
 * letters or digits, and rejects null input with INVALID_ARGUMENT. The test expects "Hello" to
 * come back as "hello" and "3.5" to stay whole.
 */
package com.aliyun.dashtext.tokenizer;

import com.aliyun.dashtext.common.DashTextException;
import com.aliyun.dashtext.common.ErrorCode;
import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Jieba search-mode segmentation. Words keep their order and repeats; tokens with no letter or
 * digit (spaces, punctuation) are left out.
 */
public class JiebaTokenizer implements BaseTokenizer {
    /**
     * Each tokenizer owns one segmenter, which every tokenize call reuses.
     */
    private final JiebaSegmenter segmenter = new JiebaSegmenter();

    @Override
    public List<String> tokenize(String text) throws DashTextException {
        if (text == null) {
            throw new DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(),
                    "Input text should not be null.");
        }
        List<String> tokens = new ArrayList<>();
        for (SegToken token: segmenter.process(text, JiebaSegmenter.SegMode.SEARCH)) {
            // The test walks code points rather than chars, so a character outside the BMP counts
            // as one symbol. "3.5" passes because of its digits, while "。" is dropped.
            if (token.word.codePoints().anyMatch(Character::isLetterOrDigit)) {
                tokens.add(token.word);
            }
        }
        return tokens;
    }
}
