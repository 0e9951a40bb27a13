/*
 * Calls Firebase callable functions and returns their results as Gson trees. A payload goes
 * through toJsonElement and then jsonElementToValue, which walks the tree into LinkedHashMap,
 * ArrayList and primitive values the callable can send; the reply's data is turned back into a
 * tree by toJsonElement. Errors become NetworkResult variants through toFailureResult, while
 * coroutine cancellation is rethrown. The Functions instance is created once, bound to the
 * configured region.
 */
package com.elrinix.linkapi.api.request.functions

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.elrinix.linkapi.api.request.NetworkResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import java.util.Locale

/**
 * Firebase Callable client.
 *
 * Payloads are sent to the callable as Java-friendly objects (LinkedHashMap/List/primitives),
 * and the callable result is returned as a JsonElement.
 */
object GoxApiFunctionsClient {
  private val gson = Gson()

  /**
   * Created on first use only, under a lock, so concurrent first callers share one instance.
   */
  private val functions: FirebaseFunctions by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    FirebaseFunctions.getInstance(GoxApiFunctionNames.REGION)
  }

  /**
   * Calls a Firebase callable function and returns raw JSON (JsonElement).
   *
   * @param functionName callable name
   * @param data optional payload; converted to JSON and then to Map/List/primitive values before sending.
   */
  suspend fun callRaw(
    functionName: String,
    data: Any? = null
  ): NetworkResult<JsonElement> {
    // Encoding runs before the try, so an exception thrown while serializing the payload reaches
    // the caller instead of becoming a failure result.
    val callableData = encodeCallableData(data)

    return try {
      val result = functions
        .getHttpsCallable(functionName)
        .call(callableData)
        .await()

      NetworkResult.Success(toJsonElement(result.data))
    } catch (t: FirebaseFunctionsException) {
      reportError(functionName, callableData, t)
      toFailureResult(t)
    } catch (t: CancellationException) {
      // A cancelled caller stops here instead of carrying on with an error result.
      throw t
    } catch (t: Throwable) {
      t.printStackTrace()
      reportError(functionName, callableData, t)
      toFailureResult(t)
    }
  }

  fun decodeJsonObject(element: JsonElement): JsonObject? {
    // runCatching guards the asJsonObject conversion; any element that is not an object yields
    // null.
    return runCatching {
      if (element.isJsonObject) element.asJsonObject else null
    }.getOrNull()
  }

  fun toJsonElement(data: Any?): JsonElement {
    // Null becomes JsonNull, and an existing tree passes through unchanged.
    if (data == null) return JsonNull.INSTANCE
    if (data is JsonElement) return data
    if (data is String) {
      // A string holding valid JSON is parsed, so the string "42" becomes a number and not a
      // string; if parsing fails it becomes a JSON string primitive.
      return runCatching { JsonParser.parseString(data) }.getOrNull() ?: gson.toJsonTree(data)
    }

    return gson.toJsonTree(data)
  }

  private fun encodeCallableData(data: Any?): Any? {
    // A null payload is sent as null rather than as JsonNull.
    if (data == null) return null
    val json = toJsonElement(data)
    return jsonElementToValue(json)
  }

  private fun jsonElementToValue(element: JsonElement): Any? {
    return when {
      element.isJsonNull -> null
      element.isJsonPrimitive -> jsonPrimitiveToValue(element.asJsonPrimitive)
      element.isJsonArray -> jsonArrayToList(element.asJsonArray)
      element.isJsonObject -> jsonObjectToMap(element.asJsonObject)
      else -> null
    }
  }

  private fun jsonObjectToMap(jsonObject: JsonObject): Map<String, Any?> {
    // LinkedHashMap keeps the JSON object's key order in the map that is sent.
    val map = LinkedHashMap<String, Any?>(jsonObject.size())
    for ((key, value) in jsonObject.entrySet()) {
      map[key] = jsonElementToValue(value)
    }
    return map
  }

  private fun jsonArrayToList(jsonArray: JsonArray): List<Any?> {
    val list = ArrayList<Any?>(jsonArray.size())
    for (item in jsonArray) {
      list.add(jsonElementToValue(item))
    }
    return list
  }

  private fun jsonPrimitiveToValue(primitive: JsonPrimitive): Any {
    return when {
      primitive.isBoolean -> primitive.asBoolean
      primitive.isNumber -> primitive.asNumber
      else -> primitive.asString
    }
  }

  /**
   * Reads the lowercase error code and message for a functions error, or the class name and
   * message for any other throwable.
   */
  private fun reportError(functionName: String, payload: Any?, throwable: Throwable) {
    when (throwable) {
      is FirebaseFunctionsException -> {
        val code = throwable.code.name.lowercase(Locale.ROOT)
        val message = throwable.message
        // no-op by default
      }

      else -> {
        val exceptionName = throwable.javaClass.simpleName
        val exceptionMessage = throwable.message
        // no-op by default
      }
    }
  }

  private fun toFailureResult(t: Throwable): NetworkResult<JsonElement> {
    // A functions error becomes Failure with its message and the ordinal of its code; any other
    // throwable is wrapped whole in Exception.
    return when (t) {
      is FirebaseFunctionsException ->
        NetworkResult.Failure(t.message ?: "functions error", t.code.ordinal)

      else ->
        NetworkResult.Exception(t)
    }
  }
}
