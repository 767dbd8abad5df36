/*
 * Holds shared UK-locale formatters and helpers that parse server date strings, format them for
 * display, build timestamps and compare dates with the current time. Most helpers catch parse
 * errors and fall back to a null, unchanged, placeholder or current-time result.
 */
package uk.org.tellalia.walkreg.ui.utils

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

object DateUtils {

  private val TAG = DateUtils::class.java.simpleName

  val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.UK)
  val dateFilterPageFormat = SimpleDateFormat("dd MMM yy", Locale.UK)
  val userExpiryDate = SimpleDateFormat("dd-MM-yyyy", Locale.UK)
  val expiryDateProfileFormat = SimpleDateFormat("MM-yy", Locale.UK)
  val expiryDateOffersFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.UK)
  val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK)
  val offerExpiryDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.UK)
  val qrCodeDateFormat = SimpleDateFormat("MM-yy", Locale.UK)

  /**
   * A threeten formatter, so it formats LocalDateTime rather than java.util.Date like the
   * SimpleDateFormat fields.
   */
  val outputFormat = DateTimeFormatter.ofPattern("EEE dd MMM, hh:mma", Locale.UK)

  fun getNowInMillis(): Long {
    val now = Calendar.getInstance()
    return now.timeInMillis
  }

  /**
   * Returns null rather than throwing when the string doesn't match inputFormat's millisecond
   * pattern.
   */
  fun getCalendarDate(strDate: String): Calendar? {
    var cal: Calendar? = Calendar.getInstance()
    try {
      val date = inputFormat.parse(strDate)
      cal?.time = date
    } catch (e: ParseException) {
      e.printStackTrace()
      cal = null
    }
    return cal
  }

  /**
   * Drops zero minutes and a leading hour zero from the time, so "09:00AM" becomes "9AM" and
   * "10:30PM" stays as is. Any exception falls back to the current time, unshortened.
   */
  fun getWalkDetailsFormattedDateString(date: LocalDateTime): String {
    return try{
      val dateString = outputFormat.format(date)
      dateString.replace(":00", "").replace(", 0", ", ")
    }catch (e:java.lang.Exception){
      Log.d(TAG, "getWalkDetailsFormattedDateString: e->${e}")
      return outputFormat.format(LocalDateTime.now())
    }

  }

  /**
   * Returns the input string unchanged when it can't be parsed.
   */
  fun getMessageFormattedDate(date: String): String {
    var dateString = date;
    try{
       dateString = SimpleDateFormat("dd MMM yyyy", Locale.UK).format(inputFormat.parse(date))
    }catch (e: ParseException){
      Log.d(TAG, "getWalkDetailsFormattedDateString: e->${e}")
    }
    return dateString;

  }

  /**
   * Null or blank input gives "Available Now". Input the offset pattern can't parse gives a single
   * space. Anything else gives "Expires " plus the day and full month name.
   */
  fun getOffersExpiryStringDate(date: String?): String {
    var dateString = ""
      try{
        if(!date.isNullOrBlank()) {
          dateString = SimpleDateFormat("'Expires ' dd MMMM", Locale.UK).format(expiryDateOffersFormat.parse(date))
        }else {
          dateString = "Available Now"
        }
    }catch (e: ParseException){
      Log.d(TAG, "getWalkDetailsFormattedDateString: e->${e}")
      dateString = " "
    }
    return dateString;

  }

  /**
   * Uses only hyphens and an underscore as separators, with millisecond precision.
   */
  fun getImageTimestamp(): String {
    return try {
      val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.UK)
      val cal = Calendar.getInstance()
      dateFormat.format(cal.time)
    } catch (e: ParseException) {
      e.printStackTrace()
      ""
    }
  }

  fun getAuditingTimestamp(): String {
    return try {
      // HH is the 24-hour field, as in inputFormat.
      val dateFormat = SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss", Locale.UK)
      val cal = Calendar.getInstance()
      dateFormat.format(cal.time)
    } catch (e: ParseException) {
      e.printStackTrace()
      ""
    }
  }

  /**
   * Checks only month and day of month in the default time zone; the year is not compared.
   */
  fun isToday(dateDate: Date): Boolean {

    val now = Calendar.getInstance()
    val date = Calendar.getInstance()
    date.time = dateDate

    return now[Calendar.MONTH] == date[Calendar.MONTH] && now[Calendar.DAY_OF_MONTH] == date[Calendar.DAY_OF_MONTH]
  }

  /**
   * True when the current instant is at or after the given date, so an exactly equal instant
   * counts as past.
   */
  fun isPast(dateWalk: Date): Boolean {
    val date = Calendar.getInstance()
    date.time = dateWalk
    val dateInMillis = date.timeInMillis
    val cal: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT -1"))
    val startTimeMilli: Long = cal.timeInMillis
    return startTimeMilli >= dateInMillis
  }

  /**
   * Pads single digits, so 7 gives "07" and 12 gives "12".
   */
  fun getDayString(daySelected: Int): String {
    if (daySelected < 10) {
      return "0$daySelected"
    }
    return "" + daySelected
  }

  fun getMonthString(monthSelected: Int): String {
    if (monthSelected < 10) {
      return "0$monthSelected"
    }
    return "" + monthSelected
  }

  /**
   * A string that doesn't match "dd MMM yy" throws, because the ParseException is not caught here.
   */
  fun getFilterDatePageYear(date: String): Calendar {
    val cal: Calendar = Calendar.getInstance()
    cal.time = dateFilterPageFormat.parse(date)
    return cal
  }

  /**
   * Expects a zero-based month index as used by Calendar.MONTH. Any value outside 0 to 11 falls
   * back to "Jan".
   */
  fun getMonthFormatted(monthSelected: Int): String {
    when (monthSelected) {
      0 -> return "Jan"

      1 -> return "Feb"

      2 -> return "Mar"

      3 -> return "Apr"

      4 -> return "May"

      5 -> return "Jun"

      6 -> return "Jul"

      7 -> return "Aug"

      8 -> return "Sep"

      9 -> return "Oct"

      10 -> return "Nov"

      11 -> return "Dec"

      else -> return "Jan"
    }
  }
}
