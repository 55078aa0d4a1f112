/*
 * Turns raw text into BM25 sparse vectors by tokenising it, hashing each token, and passing the
 * hash lists to one BM25 instance that holds all statistics. train, load and dump forward straight
 * to that instance. The encode methods only work once it holds statistics, since BM25 rejects
 * encoding before that. Without arguments the encoder uses JiebaTokenizer, Mmh3Hashing, b = 0.75
 * and k1 = 1.2.
 */
package com.aliyun.dashtext.encoder;

import com.aliyun.dashtext.bm25.BM25;
import com.aliyun.dashtext.common.DashTextException;
import com.aliyun.dashtext.common.ErrorCode;
import com.aliyun.dashtext.hashing.BaseHashing;
import com.aliyun.dashtext.hashing.Mmh3Hashing;
import com.aliyun.dashtext.tokenizer.BaseTokenizer;
import com.aliyun.dashtext.tokenizer.JiebaTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SparseVectorEncoder {
    private final BaseTokenizer tokenizer;
    private final BaseHashing hashing;

    /**
     * Holds every trained or loaded statistic; the encoder keeps no other state besides its
     * tokenizer and hashing.
     */
    private final BM25 bm25;
    // default zh bm25
    final private static String DEFAULT_ZH_BM25 = "https://dashvector-data.oss-cn-beijing.aliyuncs.com/public/sparsevector/bm25_zh_default.json";
    // default en bm25
    final private static String DEFAULT_EN_BM25  = "https://dashvector-data.oss-cn-beijing.aliyuncs.com/public/sparsevector/bm25_en_default.json";

    /**
     * Loads the Chinese defaults, so each call repeats the same fetch as the one-argument form.
     */
    public static SparseVectorEncoder getDefaultInstance() throws DashTextException {
        return getDefaultInstance("zh");
    }

    /**
     * Only "zh" and "en" are accepted, and each call fetches the default statistics over HTTPS, or
     * from the address or file that the system property bm25.default.zh or bm25.default.en names.
     */
    public static SparseVectorEncoder getDefaultInstance(String name) throws DashTextException {
        if (name == null || name.isEmpty() || (!name.equals("zh") && !name.equals("en"))) {
            throw new DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(),
                    "The name is null or empty, it should be either 'zh' or 'en'.");
        }
        // Built with the default b and k1, which load then replaces with the stored values.
        SparseVectorEncoder sparseVectorEncoder = new SparseVectorEncoder();
        if (name.equals("zh")) {
            sparseVectorEncoder.load(System.getProperty("bm25.default.zh", DEFAULT_ZH_BM25));
        } else {
            sparseVectorEncoder.load(System.getProperty("bm25.default.en", DEFAULT_EN_BM25));
        }
        return sparseVectorEncoder;
    }

    public SparseVectorEncoder() throws DashTextException {
        this(0.75, 1.2);
    }

    public SparseVectorEncoder(double b, double k1) throws DashTextException {
        this(b, k1, new JiebaTokenizer(), new Mmh3Hashing());
    }

    public SparseVectorEncoder(BaseTokenizer tokenizer) throws DashTextException {
        this(0.75, 1.2, tokenizer, new Mmh3Hashing());
    }

    public SparseVectorEncoder(double b, double k1, BaseTokenizer tokenizer,
                               BaseHashing hashing) throws DashTextException {
        this.bm25 = new BM25(b, k1);
        // A null tokenizer or hashing falls back to the defaults instead of failing at first use.
        this.tokenizer = tokenizer == null ? new JiebaTokenizer() : tokenizer;
        this.hashing = hashing == null ? new Mmh3Hashing(): hashing;
    }

    public void setB(double b) throws DashTextException {
        bm25.setB(b);
    }

    public void setK1(double k1) throws DashTextException {
        bm25.setK1(k1);
    }

    /**
     * Statistics are keyed by hash, so encoding must use the same tokenizer and hashing as
     * training for the counts to line up.
     */
    public void train(List<String> corpus) throws DashTextException {
        if (corpus == null) {
            throw new DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(),
                    "Input corpus should not be null.");
        }
        List<List<Long>> tokenHash = new ArrayList<>();
        for (String doc : corpus) {
            tokenHash.add(textToTokens(doc));
        }
        // An empty list passes the null check above and is rejected inside BM25.train.
        bm25.train(tokenHash);
    }

    public void load(String path) throws DashTextException {
        bm25.load(path);
    }

    public void dump(String path) throws DashTextException {
        bm25.dump(path);
    }

    public Map<Long, Float> encodeDocuments(String document) throws DashTextException {
        // Encoding reads the statistics but never updates them.
        return bm25.encodeDocuments(textToTokens(document));
    }

    public List<Map<Long, Float>> encodeDocuments(List<String> documents) throws DashTextException {
        if (documents == null) {
            throw new DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(),
                    "Input documents should not be null.");
        }
        List<Map<Long, Float>> output = new ArrayList<>();
        // Each text is encoded on its own and the output keeps input order; an exception on any
        // element stops the whole batch.
        for (String document: documents) {
            output.add(encodeDocuments(document));
        }
        return output;
    }

    public Map<Long, Float> encodeQueries(String query) throws DashTextException {
        return bm25.encodeQueries(textToTokens(query));
    }

    public List<Map<Long, Float>> encodeQueries(List<String> queries) throws DashTextException {
        if (queries == null) {
            throw new DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(),
                    "Input queries should not be null.");
        }
        List<Map<Long, Float>> output = new ArrayList<>();
        for (String query: queries) {
            output.add(encodeQueries(query));
        }
        return output;
    }

    /**
     * Hashes keep token order and duplicates, which BM25 counts as term frequency.
     */
    private List<Long> textToTokens(String text) throws DashTextException {
        List<String> tokens = tokenizer.tokenize(text);
        List<Long> tokensHash = new ArrayList<>();
        for (String token: tokens) {
            tokensHash.add(hashing.hash32(token));
        }
        return tokensHash;
    }

    /**
     * Returns the shared instance, so calls made on it also change this encoder's statistics.
     */
    public BM25 getBm25() {
        return bm25;
    }
}
