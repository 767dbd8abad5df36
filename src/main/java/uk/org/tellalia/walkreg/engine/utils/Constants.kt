package uk.org.tellalia.walkreg.engine.utils

import java.util.regex.Pattern

object Constants {
    // Contentful content types downloaded at start-up.
    val CONTENTTYPES = arrayOf("messages", "offers")

    // Prefs key of the last walk picture's file name.
    const val IMAGE_FILENAME = "image_filename"

    // UK postcode, with or without the space.
    val POST_CODE_PATTERN: Pattern? = Pattern.compile("^[A-Za-z]{1,2}[0-9][A-Za-z0-9]? ?[0-9][A-Za-z]{2}$")
    val EMAIL_ADDRESS_PATTERN: Pattern? = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$")

    // Request code of the walking filter screen.
    const val FILTER_RESULT_CALLBACK = 100

    val WALKING_FILTER_FACILITIES_LIST = arrayOf("Parking", "Toilet", "Refreshments")
    val WALKING_FILTER_SURROUNDINGS_LIST = arrayOf("City / Town", "Coast", "Hills", "Lake / Pond / Reservoir", "Open Country", "Park / Green Space", "River / Canal", "Village", "Woodland")
    val WALKING_FILTER_THEMES_LIST = arrayOf("Architecture", "History / Heritage", "Wildlife / Nature")
}
