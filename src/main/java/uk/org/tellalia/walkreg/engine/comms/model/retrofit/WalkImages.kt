/*
 * Gson model holding a walk's four image strings, read from JSON keys prefixed with @; all four
 * are declared non-null.
 */
package uk.org.tellalia.walkreg.engine.comms.model.retrofit

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class WalkImages(@SerializedName("@Image1") val image1: String,
                 @SerializedName("@Image2") val image2: String,
                 @SerializedName("@Image3") val image3: String,
                 @SerializedName("@Image4") val image4: String) : Serializable
