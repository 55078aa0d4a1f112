/*
 * Tests SparseVectorEncoder from end to end. It covers validation of b and k1, training on Chinese
 * and English through Jieba and MurmurHash3, single and batch encoding, JSON dump and load with
 * their error codes, and fetching default instances over HTTP. trained() builds a fresh encoder
 * from CORPUS for each test, so the only shared state is the system properties that the last test
 * clears.
 */
package com.aliyun.dashtext.encoder;

import com.aliyun.dashtext.common.DashTextException;
import com.aliyun.dashtext.common.ErrorCode;
import com.aliyun.dashtext.hashing.Mmh3Hashing;
import com.aliyun.dashtext.tokenizer.JiebaTokenizer;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SparseVectorEncoderTest {
    /**
     * 北京 appears in two documents, and "keyword" appears in two once "Keyword" is lowercased;
     * trainsOnChineseAndEnglish relies on both counts.
     */
    static final List<String> CORPUS = Arrays.asList(
            "我们今天去北京天安门玩。", "北京是中国的首都。",
            "Sparse vectors help keyword search.", "Keyword search in Beijing.");

    /**
     * Only the numeric code is compared; the message may differ from the enum default.
     */
    static void assertCode(ErrorCode code, Executable executable) {
        assertEquals(code.getCode(), assertThrows(DashTextException.class, executable).getCode());
    }

    static SparseVectorEncoder trained() {
        SparseVectorEncoder encoder = new SparseVectorEncoder();
        encoder.train(CORPUS);
        return encoder;
    }

    @Test
    void buildsWithOwnParametersTokenizerAndHashing() {
        // Splitting on spaces and hashing by length turns "a bb cc" into ids 1, 2, 2, which gives
        // counts {"1":1, "2":2}.
        SparseVectorEncoder encoder = new SparseVectorEncoder(0.5, 1.5,
                text -> Arrays.asList(text.split(" ")), text -> (long) text.length());
        assertEquals(0.5, encoder.getBm25().getB());
        assertEquals(1.5, encoder.getBm25().getK1());
        encoder.train(Collections.singletonList("a bb cc"));
        Map<String, Integer> expected = new HashMap<>();
        expected.put("1", 1);
        expected.put("2", 2);
        assertEquals(expected, encoder.getBm25().getDocTokenFrequency());

        // A null tokenizer and null hashing fall back to the defaults. The result matches
        // trained(), which shows the no-argument constructor also uses b 0.75 and k1 1.2.
        SparseVectorEncoder fallback = new SparseVectorEncoder(0.75, 1.2, null, null);
        fallback.train(CORPUS);
        assertEquals(trained().encodeQueries("北京 search"), fallback.encodeQueries("北京 search"));
    }

    @Test
    void refusesBAndK1OutOfRange() {
        // A b of 1.1 and a k1 of 0.9 fall outside the accepted ranges, and the setters apply the
        // same checks.
        assertCode(ErrorCode.INVALID_ARGUMENT, () -> new SparseVectorEncoder(1.1, 1.2));
        assertCode(ErrorCode.INVALID_ARGUMENT, () -> new SparseVectorEncoder(0.75, 0.9));
        SparseVectorEncoder encoder = new SparseVectorEncoder();
        assertCode(ErrorCode.INVALID_ARGUMENT, () -> encoder.setB(-0.1));
        assertCode(ErrorCode.INVALID_ARGUMENT, () -> encoder.setK1(2.1));
    }

    @Test
    void trainsOnChineseAndEnglish() {
        SparseVectorEncoder encoder = trained();
        assertEquals(4, encoder.getBm25().getDocCount());
        // Ids are computed here with the same hasher the encoder uses by default, so the count
        // keys match.
        long beijing = new Mmh3Hashing().hash32("北京");
        long keyword = new Mmh3Hashing().hash32("keyword");
        assertEquals(2, encoder.getBm25().getDocTokenFrequency().get(String.valueOf(beijing)));
        assertEquals(2, encoder.getBm25().getDocTokenFrequency().get(String.valueOf(keyword)));
    }

    @Test
    void encodesDocuments() {
        SparseVectorEncoder encoder = trained();
        Map<Long, Float> vector = encoder.encodeDocuments("北京 北京 search");
        assertEquals(2, vector.size());
        float twice = vector.get(new Mmh3Hashing().hash32("北京"));
        float once = vector.get(new Mmh3Hashing().hash32("search"));
        // The repeated 北京 outweighs the single "search", but term-frequency saturation keeps both
        // below 1.
        assertTrue(twice > once && once > 0 && twice < 1);
        // The batch overload returns vectors in input order, each equal to encoding that text
        // alone.
        assertEquals(Arrays.asList(vector, encoder.encodeDocuments("search")),
                encoder.encodeDocuments(Arrays.asList("北京 北京 search", "search")));
        assertCode(ErrorCode.EMPTY_ENCODER, () -> new SparseVectorEncoder().encodeDocuments("北京"));
    }

    @Test
    void encodesQueriesWeightsSumToOne() {
        SparseVectorEncoder encoder = trained();
        // The first query has three distinct tokens, so it gets three entries; every query's
        // weights sum to 1.
        List<Map<Long, Float>> vectors = encoder.encodeQueries(Arrays.asList("北京 keyword 首都", "search"));
        assertEquals(3, vectors.get(0).size());
        for (Map<Long, Float> vector: vectors) {
            assertEquals(1.0, vector.values().stream().mapToDouble(Float::doubleValue).sum(), 1e-6);
        }
        assertEquals(vectors.get(1), encoder.encodeQueries("search"));
        assertCode(ErrorCode.EMPTY_ENCODER, () -> new SparseVectorEncoder().encodeQueries("北京"));
    }

    @Test
    void dumpsAndLoadsStatistics(@TempDir File dir) throws Exception {
        SparseVectorEncoder encoder = trained();
        // Changing b after training checks that dump stores the parameters as well as the counts.
        encoder.setB(0.5);
        String path = new File(dir, "bm25.json").getPath();
        encoder.dump(path);
        SparseVectorEncoder loaded = new SparseVectorEncoder();
        loaded.load(path);
        assertEquals(0.5, loaded.getBm25().getB());
        assertEquals(encoder.encodeDocuments(CORPUS), loaded.encodeDocuments(CORPUS));
        assertEquals(encoder.encodeQueries(CORPUS), loaded.encodeQueries(CORPUS));

        File notJson = new File(dir, "not.json");
        Files.write(notJson.toPath(), "not json".getBytes());
        // A missing file maps to OPEN_FILE_FAILED and unparsable content to JSON_PARSE_FAILED.
        // Writing to a directory maps to DUMP_FAILED, and a null path in either direction maps to
        // INVALID_ARGUMENT.
        assertCode(ErrorCode.OPEN_FILE_FAILED, () -> loaded.load(new File(dir, "missing.json").getPath()));
        assertCode(ErrorCode.JSON_PARSE_FAILED, () -> loaded.load(notJson.getPath()));
        assertCode(ErrorCode.DUMP_FAILED, () -> encoder.dump(dir.getPath()));
        assertCode(ErrorCode.INVALID_ARGUMENT, () -> loaded.load(null));
        assertCode(ErrorCode.INVALID_ARGUMENT, () -> encoder.dump(null));
    }

    @Test
    void defaultTokenizerAndHashing() {
        // Punctuation and spaces are dropped, case is lowered, and repeats stay in order.
        assertEquals(Arrays.asList("hello", "world", "我们", "去", "北京", "天安门", "hello", "3.5"),
                new JiebaTokenizer().tokenize("Hello, World! 我们去北京天安门。 hello 3.5"));
        assertCode(ErrorCode.INVALID_ARGUMENT, () -> new JiebaTokenizer().tokenize(null));
        // Pins the exact id, so hashed vectors and dumped statistics stay comparable.
        assertEquals(613153351L, new Mmh3Hashing().hash32("hello"));
    }

    @Test
    void loadsDefaultInstancesFromTheDataHost() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back to build the host URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Files are served from the stubs directory by request path, relative to the working
            // directory.
            byte[] body = Files.readAllBytes(Paths.get("stubs", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // These properties point the zh and en defaults at the local server instead of their usual
        // source.
        System.setProperty("bm25.default.zh", host + "bm25_zh_default.json");
        System.setProperty("bm25.default.en", host + "bm25_en_default.json");
        try {
            for (String name: Arrays.asList("zh", "en")) {
                // The zh case goes through the no-argument overload, which checks that it yields
                // the zh default.
                SparseVectorEncoder encoder = name.equals("zh") ? SparseVectorEncoder.getDefaultInstance()
                        : SparseVectorEncoder.getDefaultInstance(name);
                SparseVectorEncoder file = new SparseVectorEncoder();
                file.load("stubs/bm25_" + name + "_default.json");
                // Each downloaded instance must match loading the same stub file straight from
                // disk.
                assertEquals(file.getBm25().getDocCount(), encoder.getBm25().getDocCount());
                assertEquals(file.getBm25().getDocTokenFrequency(), encoder.getBm25().getDocTokenFrequency());
                assertEquals(file.encodeQueries("北京 search"), encoder.encodeQueries("北京 search"));
            }
            assertCode(ErrorCode.INVALID_ARGUMENT, () -> SparseVectorEncoder.getDefaultInstance("fr"));
        } finally {
            // The properties are cleared and the server is stopped in finally, so later tests see
            // no redirected defaults even if an assertion fails.
            System.clearProperty("bm25.default.zh");
            System.clearProperty("bm25.default.en");
            server.stop(0);
        }
    }
}
