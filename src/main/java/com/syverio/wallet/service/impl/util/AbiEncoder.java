/*
 * Builds Ethereum call data for one function of a JSON ABI with web3j. encode picks the first
 * matching function entry, turns each argument into a web3j Type from its declared input type, and
 * lets FunctionEncoder add the selector. Any failure is logged and reported through the callback
 * instead of thrown.
 */
package com.syverio.wallet.service.impl.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.api.Error;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.TypeDecoder;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ethereum ABI call data for one function of a JSON ABI.
 */
public final class AbiEncoder {

    private AbiEncoder() {
    }

    /**
     * The hex call data (0x, selector, arguments), or null after the error is delivered to the
     * callback: the ABI has no such function, or an argument does not fit its type.
     */
    public static String encode(String abiJson, String functionName, Object[] args, Callback callback) {
        try {
            // A null args array is treated as zero arguments, so it matches only functions with no
            // inputs.
            Object[] values = args == null ? new Object[0] : args;
            JsonArray inputs = null;
            for (JsonElement element : new JsonParser().parse(abiJson).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                // An entry without a type counts as a function; overloads are told apart only by
                // argument count, so the first listed overload with that arity wins.
                if (entry.has("name") && functionName.equals(entry.get("name").getAsString())
                        && (!entry.has("type") || "function".equals(entry.get("type").getAsString()))
                        && entry.getAsJsonArray("inputs").size() == values.length) {
                    inputs = entry.getAsJsonArray("inputs");
                    break;
                }
            }
            if (inputs == null) {
                throw new IllegalArgumentException("No function " + functionName + " with " + values.length + " arguments in ABI");
            }
            List<Type> params = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                // Each value is paired with the type string at the same index, such as uint256; a
                // value that does not fit makes instantiateType throw.
                params.add(TypeDecoder.instantiateType(inputs.get(i).getAsJsonObject().get("type").getAsString(), values[i]));
            }
            // The output list is empty because only the inputs shape the call data.
            return FunctionEncoder.encode(new Function(functionName, params, Collections.emptyList()));
        } catch (Throwable th) {
            Logger.error("AbiEncoder", "encode failed", th);
            CallbackHelper.deliverError(callback, new Error("ABI encoding failed: " + th.getMessage()));
            return null;
        }
    }
}
