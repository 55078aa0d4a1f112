/*
 * Tests BM25 on lists of already-hashed ids. It covers the counts that train keeps, length-scaled
 * document weights, normalised query weights, and the total length after a dump and load round
 * trip.
 */
package com.aliyun.dashtext.bm25;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class BM25Test {
    @Test
    void trainsAndEncodesHashedIds() {
        BM25 bm25 = new BM25();
        // The null third document is skipped, so the count is 2 and the total length is 3 + 5 = 8.
        // Id 2 occurs twice in the first list and once in the second, which gives 3.
        bm25.train(Arrays.asList(Arrays.asList(1L, 2L, 2L), Arrays.asList(2L, 3L, 4L, 5L, 6L), null));
        assertEquals(2, bm25.getDocCount());
        assertEquals(8, bm25.getDocLengthTotal());
        assertEquals(3, bm25.getDocTokenFrequency().get("2"));
        // k = 1.2 * (0.25 + 0.75 * 2 / 4) = 0.75, so tf 1 gives 1 / 1.75.
        Map<Long, Float> document = bm25.encodeDocuments(Arrays.asList(1L, 9L));
        // Id 9 never appeared in training, yet it still gets the term-frequency weight.
        assertEquals(1 / 1.75f, document.get(9L), 1e-6);
        Map<Long, Float> query = bm25.encodeQueries(Arrays.asList(1L, 1L, 3L));
        // The repeated id 1 collapses to one entry. Ids 1 and 3 each occur once in training, so
        // they split the weight evenly at 0.5.
        assertEquals(2, query.size());
        assertEquals(0.5f, query.get(1L), 1e-6);
    }

    @Test
    void loadKeepsTheTotalDocumentLength(@TempDir File dir) {
        List<List<Long>> corpus = new ArrayList<>();
        // The lengths sum to 61 over 7 documents, an average of about 8.71. Rebuilding the total
        // from a rounded average of 9 or 8 would give 63 or 56, not 61.
        for (int length: new int[]{8, 9, 9, 9, 9, 9, 8}) {
            List<Long> document = new ArrayList<>();
            // Each document holds ids 0 through length minus 1.
            for (long id = 0; id < length; id++) document.add(id);
            corpus.add(document);
        }
        BM25 trained = new BM25();
        trained.train(corpus);
        String path = new File(dir, "bm25.json").getPath();
        trained.dump(path);
        BM25 loaded = new BM25();
        loaded.load(path);
        assertEquals(61, loaded.getDocLengthTotal());
    }
}
