/*
 * Turns failed HTTP calls into error data in two ways. parseError(Response) runs the error body
 * through the converter of the Engine's Retrofit instance and yields an APIError, which is empty
 * when conversion throws IOException or returns null. parseError(Throwable) reads an HttpException
 * body once as text and tries parseJSON for a "violations" list. If that returns an empty array,
 * it falls back to parseGSON, then writes the HTTP code into slot 0. Slot 1 holds the message and
 * slot 3 the details or title, both cleaned of brackets and quotes; any other Throwable yields
 * four nulls.
 */
package uk.org.tellalia.walkreg.engine.comms

import android.text.TextUtils
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.MalformedJsonException
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response
import uk.org.tellalia.walkreg.engine.Engine
import java.io.IOException
import java.util.Locale

class ErrorUtils internal constructor() {

    /**
     * An IOException during conversion and a null result both give a fresh APIError, so this
     * overload does not return null.
     */
    fun parseError(response: Response<*>): APIError {
        var error: APIError?
        val converter = Engine.getInstance().tellaliaDataController.getRetrofitInstance().responseBodyConverter<APIError>(APIError::class.java, arrayOfNulls<Annotation>(0))
        try {
            error = converter.convert(response.errorBody())
        } catch (e: IOException) {
            return APIError()
        }
        if (error == null) {
            error = APIError()
        }
        return error
    }

    fun parseError(e: Throwable): Array<String?> {
        // Four slots: 0 code, 1 message, 2 title, 3 details; they stay all null unless e is an
        // HttpException.
        var gsonError = arrayOfNulls<String>(4)
        if (e is HttpException) {
            val httpException : HttpException = e

            try {
                // The body is read once as a string and reused by both parsers, since a response
                // body can be consumed only once; a null response or body throws
                // NullPointerException, which is caught below.
                val mBody = httpException.response()!!.errorBody()!!.string()

                // parseJSON returns an empty array whenever parsing fails, including when there is
                // no "violations" key, because getJSONArray throws in that case.
                gsonError = parseJSON(mBody)

                // Fall back to Gson parsing when the body has no "violations" list
                if (gsonError.isEmpty())
                    gsonError = parseGSON(mBody)

                val code = httpException.code().toString()
                gsonError[0] = if (TextUtils.isEmpty(code)) "N/A" else code
            }
            catch (me: MalformedJsonException) {
                // Parse and read failures return a two-slot array of the HTTP code and the
                // exception message, skipping the cleanup below.
                gsonError = arrayOfNulls(2)
                gsonError[0] = e.code().toString()
                gsonError[1] = e.message()
                return gsonError
            }
            catch (he: JsonSyntaxException) {
                gsonError = arrayOfNulls(2)
                gsonError[0] = e.code().toString()
                gsonError[1] = e.message()
                return gsonError
            }
            catch (ioe: IOException) {
                gsonError = arrayOfNulls(2)
                gsonError[0] = e.code().toString()
                gsonError[1] = e.message()
                return gsonError
            }
            catch (ex: NullPointerException) {
                gsonError = arrayOfNulls(2)
                gsonError[0] = e.code().toString()
                gsonError[1] = e.message()
                return gsonError
            }
        }

        // Strip brackets and quotes left over from the raw JSON values
        var message = gsonError[1]
        if (message != null) {
            if (!TextUtils.isEmpty(message)) {
                // Example: ["Name required"] becomes Name required, while an empty string becomes
                // a single space.
                message = message.replace(Regex("\\["), "")
                message = message.replace(Regex("\\]"), "")
                message = message.replace(Regex("\""), "")
                gsonError[1] = message
            }
            else
                gsonError[1] = " "
        }

        var details = gsonError[3]
        if (details != null) {
            if (!TextUtils.isEmpty(details)) {
                details = details.replace(Regex("\\["), "")
                details = details.replace(Regex("\\]"), "")
                details = details.replace(Regex("\""), "")
                gsonError[3] = details
            }
            else
                gsonError[3] = " "
        }

        return gsonError
    }


    /**
     * Returns four slots, with the joined violation messages in slot 1 and "hydra:title" in slot
     * 3. A violation without a string "message" gives four nulls, which the caller does not pass
     * on to parseGSON; any other failure gives an empty array.
     */
    private fun parseJSON(strErrorBody: String): Array<String?> {
        val gsonError: Array<String?>
        try {
            val jsonStr = JSONObject(strErrorBody)
            var message: String? = null
            var title: String? = null
            val errors = jsonStr.getJSONArray("violations")
            if (errors != null) {

                // An empty violations array runs no iterations and leaves message null.
                for (cnt in 0..errors.length() -1) {
                    try {
                        val strMessage = errors.getJSONObject(cnt).getString("message")
                        // message starts null, so the first entry starts the text, e.g.
                        // "Name required\n\n".
                        message  = (message ?: "") + strMessage + "\n\n"
                    }
                    catch(exc: Exception) {
                        return arrayOfNulls(4)
                    }
                }
            } else {
                val strMessage = jsonStr.getString("message")
                message = strMessage
            }

            try {
                // A missing title leaves slot 3 null rather than failing the whole parse.
                title= jsonStr.getString("hydra:title")
            }
            catch(exc: Exception) {
                title = null
            }

            gsonError = arrayOfNulls(4)
            gsonError[1] = message
            gsonError[3] = title
            return gsonError
        } catch (exc: Exception) {
            return arrayOfNulls(0)
        }
    }

    @Throws(MalformedJsonException::class)
    private fun parseGSON(strErrorBody: String): Array<String?> {
        // Example: {"detail":"Not found"} is an object with one entry, so the else branch puts
        // "Not found" in slot 1 with its quotes, because JsonElement.toString keeps them for the
        // caller to strip.
        var jsonElement: JsonElement = JsonParser().parse(strErrorBody)
        // An empty body or one that is not an object is handled as malformed text.
        if (!jsonElement.isJsonObject) throw JsonSyntaxException(strErrorBody)
        val jsonObject = jsonElement.asJsonObject
        val gsonError = arrayOfNulls<String>(4)

        val set = jsonObject.entrySet() // will return members of your object
        if (set == null || set.isEmpty()) {
            gsonError[1] = if (jsonObject.get("hydra:description") != null) jsonObject.get("hydra:description").asString else null
            gsonError[2] = if (jsonObject.get("hydra:title") != null) jsonObject.get("hydra:title").asString else null
            val jsonValidationArray = jsonObject.getAsJsonArray("violations")

            if (jsonValidationArray != null) {
                for (jsonValidationElement in jsonValidationArray) {
                    try {
                        val jsonValidationObject = jsonValidationElement.asJsonObject
                        // Each violation appends "PropertyPath: message" and a blank line to slot
                        // 3; elements that are not objects throw and are skipped.
                        if (jsonValidationObject.has("propertyPath"))
                            // gsonError[3] starts null, so the first entry starts the text.
                            gsonError[3] = (gsonError[3] ?: "") + capitalizeString(jsonValidationObject.get("propertyPath").toString()) + ": "
                        if (jsonValidationObject.has("message"))
                            gsonError[3] = (gsonError[3] ?: "") + jsonValidationObject.get("message").toString() + "\n\n"

                    } catch (exc: Exception) {
                    }

                }
            }
        } else {
            // If more than one of message, hydra:description and detail is present, the last one
            // visited wins.
            for (entry in set) {
                val keyName = entry.key
                val value = entry.value

                try {
                    if (keyName == "message" || keyName == "hydra:description" || keyName == "detail")
                        gsonError[1] = value.toString()
                } catch (exc: Exception) {
                    return arrayOfNulls(4)
                }

            }
        }

        return gsonError
    }

    /**
     * Strips quotes left by JsonElement.toString and uppercases the first letter using the default
     * locale, so "email" in quotes gives Email; an empty result gives a single space.
     */
    private fun capitalizeString(pText : String): String {

        val tempStr = pText.replace("\"", "")

        if (!TextUtils.isEmpty(tempStr))
            return tempStr.substring(0, 1).uppercase(Locale.getDefault()) + tempStr.substring(1)
        else
            return " "
    }
}
