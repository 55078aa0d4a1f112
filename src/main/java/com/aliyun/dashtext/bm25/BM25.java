/*
 * Keeps corpus statistics for BM25 weighting of hashed tokens and turns token lists into sparse
 * weight maps. Statistics come from train, which folds each document into token counts, a document
 * count and length totals, or from load, which reads a JSON object from a file or an http(s)
 * address; dump writes the same keys back. encodeDocuments gives each distinct token a saturated
 * term-frequency weight scaled by document length against the average. encodeQueries gives each
 * distinct token an inverse-frequency weight normalised to sum to one. Both encoders need a
 * nonzero docCount and average length, so train or load must run before them.
 */
package com.aliyun.dashtext.bm25;

import com.aliyun.dashtext.common.DashTextException;
import com.aliyun.dashtext.common.ErrorCode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BM25 {
    private double b;
    private double k1;
    private int docCount = 0;
    private long docLengthTotal = 0;
    private double docLengthAverage = 0;
    /**
     * Keyed by the decimal string of the token hash; each trained document adds a token's count
     * within it, so three repeats in one document add 3, not 1.
     */
    private final Map<String, Integer> docTokenFrequency = new HashMap<>();
    /**
     * Threshold below which the average document length is treated as zero.
     */
    private final static double eps = 1e-9;

    public BM25() throws DashTextException {
        this(0.75, 1.2);
    }

    /**
     * Both checks run before any field is set, so a rejected pair never yields an object.
     */
    public BM25(double b, double k1) throws DashTextException {
        checkB(b);
        checkK1(k1);
        this.b = b;
        this.k1 = k1;
    }

    private void checkB(double b) throws DashTextException {
        if (b < 0 || b > 1) {
            throw new DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(),
                    "Parameter 'b' must be between 0 and 1 inclusive.");
        }
    }

    private void checkK1(double k1) throws DashTextException {
        if (k1 < 1 || k1 > 2) {
            throw new DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(),
                    "Parameter 'k1' must be between 1 and 2 inclusive.");
        }
    }

    public void setB(double b) throws DashTextException {
        checkB(b);
        this.b = b;
    }

    public void setK1(double k1) throws DashTextException {
        checkK1(k1);
        this.k1 = k1;
    }

    /**
     * Adds onto any statistics already held, loaded ones included; null or empty documents inside
     * the corpus are skipped and not counted.
     */
    public void train(List<List<Long>> corpus) throws DashTextException {
        if (corpus == null || corpus.isEmpty()) {
            throw new DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(),
                    "Training corpus should not be empty.");
        }
        for (List<Long> tokens: corpus) {
            trainDocument(tokens);
        }
    }

    public void load(String path) throws DashTextException {
        if (path == null) {
            throw new DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(),
                    "BM25 load input path should not be null.");
        }
        try {
            String content;
            // Only these two prefixes are fetched over the network; any other string is opened as
            // a local file path.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                content = readUrlContent(path);
            } else {
                try (BufferedReader fin = new BufferedReader(new FileReader(path))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = fin.readLine()) != null) {
                        sb.append(line);
                    }
                    content = sb.toString();
                } catch (IOException e) {
                    throw new DashTextException(e, ErrorCode.OPEN_FILE_FAILED.getCode());
                }
            }
            JSONObject data = new JSONObject(content);
            JSONObject tokenFrequency = data.getJSONObject("_doc_token_frequency");
            Iterator<String> keys =  tokenFrequency.keys();
            // put overwrites keys already present and leaves other existing entries in place, so
            // loading into a trained object merges the two maps.
            while (keys.hasNext()) {
                String key = keys.next();
                docTokenFrequency.put(key, tokenFrequency.getInt(key));
            }
            docCount = data.getInt("_doc_count");
            docLengthAverage = data.getDouble("_doc_length_average");
            // The total is not stored, so it is rebuilt and rounded to the nearest whole count:
            // 7 documents averaging 61 / 7 give 61, though the product is 60.99999999999999.
            docLengthTotal = Math.round(docCount * docLengthAverage);
            b = data.getDouble("_b");
            // A stored b or k1 out of range throws DashTextException, which is unchecked and
            // passes through the IOException and JSONException handlers below.
            checkB(b);
            k1 = data.getDouble("_k1");
            checkK1(k1);
        } catch (IOException e) {
            throw new DashTextException(e, ErrorCode.OPEN_FILE_FAILED.getCode());
        } catch (JSONException e) {
            // org.json also throws this for a missing key or a value of the wrong type, not only
            // for malformed text.
            throw new DashTextException(e, ErrorCode.JSON_PARSE_FAILED.getCode());
        }
    }

    public void dump(String filename) throws DashTextException {
        if (filename == null) {
            throw new  DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(),
                    "BM25 dump input path should not be null.");
        }
        // Writes exactly the keys that load reads back, as one JSON string.
        try (BufferedWriter fout = new BufferedWriter(new FileWriter(filename))) {
            JSONObject data = new JSONObject();
            JSONObject tokenFrequency = new JSONObject();
            for (Map.Entry<String, Integer> kv: docTokenFrequency.entrySet()) {
                tokenFrequency.put(kv.getKey(), kv.getValue());
            }
            data.put("_doc_token_frequency", tokenFrequency);
            data.put("_doc_count", docCount);
            data.put("_doc_length_average", docLengthAverage);
            data.put("_b", b);
            data.put("_k1", k1);
            fout.write(data.toString());
        } catch (IOException e) {
            throw new DashTextException(e, ErrorCode.DUMP_FAILED.getCode());
        }
    }

    private void checkEmptyEncoder() throws DashTextException {
        // The average is a divisor in encodeDocuments, so a value within eps of zero also counts
        // as untrained.
        if (docCount == 0 || Math.abs(docLengthAverage) < eps) {
            throw new DashTextException(ErrorCode.EMPTY_ENCODER);
        }
    }

    public Map<Long, Float> encodeDocuments(List<Long> tokens /* hashed tokens */) throws DashTextException {
        checkEmptyEncoder();
        if (tokens == null) {
            throw new DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(), "input tokens should not be empty.");
        }
        // An empty list gives an empty map rather than an error.
        if (tokens.isEmpty()) return new HashMap<>();
        Map<Long, Integer> tokenFreq = tokenFrequency(tokens);
        Map<Long, Float> result = new HashMap<>();
        // Length-scaled saturation term: with k1 = 1.2, b = 0.75, 10 tokens and an average of 20,
        // k = 1.2 × (0.25 + 0.375) = 0.75.
        float k = (float) (k1 * (1 - b + b * (tokens.size() / docLengthAverage)));
        for (Map.Entry<Long, Integer> entry: tokenFreq.entrySet()) {
            // The weight lies between 0 and 1 and rises with repeats: tf = 2 and k = 0.75 give 2 /
            // 2.75 ≈ 0.727.
            float weight = entry.getValue() / (entry.getValue() + k);
            result.put(entry.getKey(), weight);
        }
        return result;
    }

    public Map<Long, Float> encodeQueries(List<Long> tokens /* hashed tokens */) throws DashTextException {
        checkEmptyEncoder();
        if (tokens == null) {
            throw new DashTextException(ErrorCode.INVALID_ARGUMENT.getCode(), "input tokens should not be empty.");
        }
        if (tokens.isEmpty()) return new HashMap<>();
        Map<Long, Float> result = new HashMap<>();
        for (Long token: tokens) {
            Float weight = idf(String.valueOf(token));
            // putIfAbsent keeps one entry per distinct token, so a repeated query token adds no
            // extra weight.
            result.putIfAbsent(token, weight);
        }
        // normalize
        float sum = 0;
        for (Float value: result.values()) {
            sum += value;
        }
        for (Map.Entry<Long, Float> pair: result.entrySet()) {
            // Dividing by the sum makes the weights add up to one: raw weights 0.8 and 1.2 become
            // 0.4 and 0.6.
            pair.setValue(pair.getValue() / sum);
        }
        return result;
    }

    private float idf(String token) {
        // A token never seen in training counts as appearing once.
        float docFrequency = docTokenFrequency.getOrDefault(token, 1);
        // With docCount = 9 and a stored count of 4, ln(10 / 4.5) ≈ 0.80; an unseen token gets
        // ln(10 / 1.5) ≈ 1.90.
        return (float) Math.log((docCount + 1) / (docFrequency + 0.5));
    }

    private void trainDocument(List<Long> tokens) {
        if (tokens == null || tokens.isEmpty()) return;
        Map<Long, Integer> tokenFrequency = tokenFrequency(tokens);
        for (Map.Entry<Long, Integer> entry: tokenFrequency.entrySet()) {
            docTokenFrequency.merge(entry.getKey().toString(), entry.getValue(), Integer::sum);
        }
        docCount += 1;
        // The counts sum to the document's token count, duplicates included.
        tokenFrequency.values().forEach(value -> docLengthTotal += value);
        docLengthAverage = (double) docLengthTotal / docCount;
    }

    public Map<Long, Integer> tokenFrequency(List<Long> tokens) {
        Map<Long, Integer> frequencyMap = new HashMap<>();
        for (Long token: tokens) {
            // For [5, 5, 7] this builds {5=2, 7=1}.
            frequencyMap.put(token, frequencyMap.getOrDefault(token, 0) + 1);
        }
        return frequencyMap;
    }

    private String readUrlContent(String urlString) throws IOException {
        StringBuilder response = new StringBuilder();
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // No charset is given, so the bytes are decoded with the platform default.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream())
            );
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line).append("\n");
            }
            reader.close();
        } finally {
            // Releases the connection even when reading throws.
            connection.disconnect();
        }
        return response.toString();
    }

    public double getB() {
        return b;
    }

    public double getK1() {
        return k1;
    }

    public int getDocCount() {
        return docCount;
    }

    public long getDocLengthTotal() {
        return docLengthTotal;
    }

    public double getDocLengthAverage() {
        return docLengthAverage;
    }

    /**
     * Returns the live map, so changes made through it alter the weights that later encodes
     * produce.
     */
    public Map<String, Integer> getDocTokenFrequency() {
        return docTokenFrequency;
    }
}
