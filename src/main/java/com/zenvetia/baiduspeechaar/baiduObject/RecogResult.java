/*
 * Parses a recognizer event's parameters once into plain fields that RecogEventAdapter reads. The
 * result type decides which callback follows. The error code, 0 when the key is absent, decides
 * between a finish and a finish error.
 */
package com.zenvetia.baiduspeechaar.baiduObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON parameters of an asr.partial or asr.finish event.
 */
public class RecogResult {

    private String[] mResultsRecognition;
    private String mResultType;
    private String mDesc;
    /**
     * Stays -1 only when parsing never ran or failed; a parsed object without an "error" key gets
     * 0.
     */
    private int mError = -1;
    private int mSubError = -1;

    /**
     * Parameters that are missing or not JSON give a result with error -1.
     */
    public static RecogResult parseJson(String jsonStr) {
        RecogResult result = new RecogResult();
        if (jsonStr == null) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            result.mError = json.optInt("error", 0);
            result.mSubError = json.optInt("sub_error", 0);
            // optString with a null fallback keeps absent keys null, so isFinalResult and the
            // other type checks are false for them.
            result.mDesc = json.optString("desc", null);
            result.mResultType = json.optString("result_type", null);
            JSONArray array = json.optJSONArray("results_recognition");
            if (array != null) {
                result.mResultsRecognition = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    result.mResultsRecognition[i] = array.getString(i);
                }
            }
        } catch (JSONException e) {
            // Fields read before the failure keep their values, so a result may hold error -1
            // together with a partly filled results array.
            result.mError = -1;
        }
        return result;
    }

    public boolean hasError() {
        return mError != 0;
    }

    public boolean isFinalResult() {
        return "final_result".equals(mResultType);
    }

    public boolean isPartialResult() {
        return "partial_result".equals(mResultType);
    }

    public boolean isNluResult() {
        return "nlu_result".equals(mResultType);
    }

    public String[] getResultsRecognition() {
        return mResultsRecognition;
    }

    public String getDesc() {
        return mDesc;
    }

    public int getError() {
        return mError;
    }

    public int getSubError() {
        return mSubError;
    }
}
