/*
 * Shows a route on a Mapbox map with a sliding panel that describes one waypoint at a time, acting
 * as the view for a presenter created in onCreateView. Map taps, arrow taps, panel flings and
 * button taps go to the presenter, and the presenter calls back into selectWayPoint and
 * updateStatus. Map setup happens in a fixed order: getMapAsync, then a style from the presenter's
 * URL, and only once that style loads the path, features, layers, user location and camera. The
 * panel has three positions: CLOSE, HALF_SCREEN and FULLSCREEN. updateStatus animates the panel to
 * one of them and records it with the presenter, and the gesture and button handlers read that
 * position back to decide what to do next.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.route.follow

import android.animation.Animator
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style

import kotlin.math.abs

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.components.MapLayerDialog
import uk.org.tellalia.walkreg.ui.tabs.walking.route.follow.RouteFollowModel.Position
import uk.org.tellalia.walkreg.ui.tabs.walking.route.follow.RouteFollowModel.SwipeDirection
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

/**
 * Serves as both the route-follow view and the receiver for the map-layer dialog's choice.
 */
class RouteFollowFragment : Fragment(), RouteFollowContract.RouteFollowView, MapLayerDialog.MapLayerDialogCallback {

  /**
   * Null until onCreateView runs; calls made through ?. before then do nothing, while the !! call
   * sites throw.
   */
  private var presenter: RouteFollowContract.RouteFollowPresenter? = null

  /**
   * Skips setup when the fragment has no context. The style URL must come back non-null from the
   * presenter, or the !! throws.
   */
  private val mapReadyCallback = object : OnMapReadyCallback {
    override fun onMapReady(mapboxMap: MapboxMap) {
      context?.let { context ->
        mapboxMap.setStyle(Style.Builder().fromUri(presenter?.getMapboxStyleURL()!!),
                object : Style.OnStyleLoaded {
                  // Runs only after the style has loaded: the style is handed over first, then
                  // path, features, sources and layers, user location and camera, in that order.
                  override fun onStyleLoaded(style: Style) {
                    presenter?.setMapBoxStyle(style)
                    // Click handling is registered here, so taps made before the style loads
                    // select nothing.
                    mapboxMap.addOnMapClickListener(mapBoxOnClickListener)
                    mapboxMap.uiSettings.isRotateGesturesEnabled = false
                    mapboxMap.setMinZoomPreference(12.0)
                    presenter?.setupPath(context.resources)
                    val mapView = requireView().findViewById<MapView>(R.id.route_map_map)
                    presenter?.populateFeaturesCollectionAndPins(context, mapView)
                    presenter?.addSourcesAndLayers()
                    val locationComponent = mapboxMap.locationComponent
                    presenter?.showUserLocation(context, locationComponent)
                    presenter?.setUpMapCamera()
                  }
                })
        // Handed to the presenter straight after setStyle is requested, without waiting for the
        // style to finish loading.
        presenter?.setMapBoxMap(mapboxMap)
      }
    }
  }

  /**
   * The presenter maps the tapped coordinate to a waypoint feature or null, and a null makes
   * selectWayPoint deselect all waypoints. Returning true consumes the click.
   */
  private val mapBoxOnClickListener = object : MapboxMap.OnMapClickListener {
    override fun onMapClick(point: LatLng): Boolean {
      selectWayPoint(presenter?.wayPointFeatureForCoordinate(point))
      return true
    }
  }

  /**
   * The left arrow runs swipeRight, the same action as a rightward fling. selectWayPoint hides it
   * on the first waypoint.
   */
  private val leftArrowListener = object : View.OnClickListener {
    override fun onClick(v: View) {
      presenter?.swipeRight()
    }
  }

  /**
   * The right arrow runs swipeLeft, matching a leftward fling, and is hidden on the last waypoint.
   */
  private val rightArrowListener = object : View.OnClickListener {
    override fun onClick(v: View) {
      presenter?.swipeLeft()
    }
  }

  /**
   * A single listener is shared by the four floating buttons and dispatches on the clicked view's
   * id.
   */
  private val fabListener = object : View.OnClickListener {
    override fun onClick(view: View) {
      when (view.id) {
        R.id.route_map_fab_user_location -> presenter?.updateCameraUserLocation(11.0)
        R.id.route_map_back_btn -> onBackPressed()
        R.id.route_map_fab_map_view -> {
          activity?.let {
            // The dialog is shown with an empty tag and reports the chosen layer through
            // mapLayerCallback.
            val dialog = presenter?.getMapLayerDialog()!!
            dialog.setCallback(this@RouteFollowFragment)
            dialog.show(it.supportFragmentManager, "")
          }
        }
        R.id.route_map_info_icon -> {
          // The info icon toggles between half screen and fullscreen; in CLOSE it does nothing.
          when (presenter?.getCurrentPosition()) {
            Position.HALF_SCREEN -> updateStatus(Position.FULLSCREEN)
            Position.FULLSCREEN -> updateStatus(Position.HALF_SCREEN)
            else -> {}
          }
        }
      }
    }
  }

  /**
   * The root view is made focusable in touch mode and focused so that the back key reaches its key
   * listener. A fresh presenter is built every time the view is created.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_route_map_details, container, false)
    view?.setFocusableInTouchMode(true)
    view?.requestFocus()
    view?.setOnKeyListener(object : View.OnKeyListener {
      override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          // Only ACTION_DOWN navigates back, so one press triggers navigateBack once; the matching
          // ACTION_UP falls through and returns false.
          if (event.action == KeyEvent.ACTION_DOWN) {
            onBackPressed()
            return true
          }
        }
        return false
      }
    })
    presenter = RouteFollowPresenter(this)
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // MapView.onCreate runs before getMapAsync, as the map view must be created before it is used.
    activity?.let { activity ->
      requireView().findViewById<MapView>(R.id.route_map_map)?.onCreate(savedInstanceState)
      requireView().findViewById<MapView>(R.id.route_map_map)?.getMapAsync(mapReadyCallback)
      requireView().findViewById<FloatingActionButton>(R.id.route_map_back_btn).setOnClickListener(fabListener)
      requireView().findViewById<FloatingActionButton>(R.id.route_map_fab_map_view).setOnClickListener(fabListener)
      requireView().findViewById<FloatingActionButton>(R.id.route_map_fab_user_location).setOnClickListener(fabListener)
      requireView().findViewById<FloatingActionButton>(R.id.route_map_info_icon).setOnClickListener(fabListener)
      requireView().findViewById<ImageView>(R.id.route_map_arrow_right).setOnClickListener(rightArrowListener)
      requireView().findViewById<ImageView>(R.id.route_map_arrow_left).setOnClickListener(leftArrowListener)

      val container = requireView().findViewById<RelativeLayout>(R.id.route_map_info_container)
      // The panel starts just below the bottom edge, the CLOSE placement. On a 1920px tall screen,
      // y is set to 1920.
      container.setY(getScreenHeight(activity))
      // The switcher asks this factory for its child text views, and the presenter builds each
      // one.
      requireView().findViewById<TextSwitcher>(R.id.route_map_info_description).setFactory(object : ViewSwitcher.ViewFactory {
        override fun makeView(): View? {
          return presenter?.getFactoryTextView(activity.applicationContext)
        }
      })
      // Flings on the panel are classified by directionForSwipe. Sideways flings step between
      // waypoints and an upward fling opens fullscreen.
      val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
          if (e1 != null && e2 != null) {
            return when (directionForSwipe(e1, e2, velocityX, velocityY)) {
              SwipeDirection.LEFT -> {
                presenter?.swipeLeft()
                true
              }
              SwipeDirection.RIGHT -> {
                presenter?.swipeRight()
                true
              }
              SwipeDirection.UP -> {
                updateStatus(Position.FULLSCREEN)
                true
              }
              SwipeDirection.DOWN -> {
                // A downward fling from half screen deselects all waypoints instead of moving the
                // panel itself, while from fullscreen it drops the panel to half screen.
                when (presenter?.getCurrentPosition()) {
                  Position.HALF_SCREEN -> presenter?.deselectAllWayPoints()
                  Position.FULLSCREEN -> updateStatus(Position.HALF_SCREEN)
                  else -> {}
                }
                true
              }
              else -> super.onFling(e1, e2, velocityX, velocityY)
            }
          }
          return super.onFling(e1, e2, velocityX, velocityY)
        }
      })
      // Touches on the panel container go only to the detector.
      requireView().findViewById<RelativeLayout>(R.id.route_map_info_container).setOnTouchListener(object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
          return detector.onTouchEvent(event)
        }
      })
      // in fullscreen, touches not taken by the detector are left to the scroll view
      requireView().findViewById<ScrollView>(R.id.route_map_info_description_scrollview).setOnTouchListener(object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
          return detector.onTouchEvent(event) || presenter?.getCurrentPosition() != Position.FULLSCREEN
        }
      })
    }
  }

  /**
   * Shows the message under the title "Routes" with an "Ok" button, and the callback navigates
   * back.
   */
  override fun showErrorDialog(message: String) {
    DialogUtil.showAlert(getActivity(), "Routes", message, "Ok", "", true,
            object : AlertDialogCallback {
      override fun callback() {
        onBackPressed()
      }
    }, null)
  }

  /**
   * Selecting the waypoint that is already selected, or passing null, deselects all waypoints
   * instead.
   */
  override fun selectWayPoint(wayPointFeature: Feature?) {
    wayPointFeature?.let {
      if (presenter?.isAlreadySelected(wayPointFeature)!!) {
        presenter?.deselectAllWayPoints()
        return
      }

      // When slideLeft is true, the new text comes in from the left and the old leaves to the
      // right; otherwise the reverse. Both animations are set before setText so the change
      // animates.
      val slideLeft = presenter?.slideLeft(wayPointFeature)!!
      requireView().findViewById<TextSwitcher>(R.id.route_map_info_description).inAnimation = AnimationUtils.loadAnimation(context, if (slideLeft) android.R.anim.slide_in_left else R.anim.slide_in_right)
      requireView().findViewById<TextSwitcher>(R.id.route_map_info_description).outAnimation = AnimationUtils.loadAnimation(context,
              if (slideLeft) android.R.anim.slide_out_right else R.anim.slide_out_left)

      val properties = wayPointFeature.properties()
      if (properties != null) {
        // A feature with no "name" property shows and tracks an empty string.
        val number = if (null == properties.get("name")) "" else properties.getAsJsonPrimitive("name").asString
        val controller = Engine.getInstance().getAnalyticsController()
        val id = presenter?.getRouteInfoId()!!
        // Logs an analytics event carrying the route id and the waypoint name.
        controller.trackEvent(EventFactory.routeDetailsWaypoint(hashMapOf("routeId" to id, "waypoint" to number)))
        requireView().findViewById<TextView>(R.id.route_map_number).text = number
        requireView().findViewById<TextView>(R.id.route_map_info_title).text = "Waypoint ${presenter?.getWayPointIndex(wayPointFeature)}"
        // A feature with no "desc" property shows "No data".
        requireView().findViewById<TextSwitcher>(R.id.route_map_info_description).setText(if (null == properties.get("desc")) "No data" else properties.getAsJsonPrimitive("desc").getAsString())
        // Scrolls back to the top so each new description starts at its beginning.
        requireView().findViewById<ScrollView>(R.id.route_map_info_description_scrollview).fullScroll(ScrollView.FOCUS_UP)
      }

      // INVISIBLE rather than GONE keeps the arrows' layout space at the first and last waypoints.
      requireView().findViewById<ImageView>(R.id.route_map_arrow_left).visibility = if (presenter?.isFirstWayPoint(wayPointFeature)!!) View.INVISIBLE else View.VISIBLE
      requireView().findViewById<ImageView>(R.id.route_map_arrow_right).visibility = if (presenter?.isLastWayPoint(wayPointFeature)!!) View.INVISIBLE else View.VISIBLE
      // A one-shot listener: after the next layout pass, the panel rises to half screen unless it
      // is already fullscreen. It then removes itself so later layouts leave the panel where it
      // is.
      requireView().findViewById<TextSwitcher>(R.id.route_map_info_description).getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
          if (presenter?.getCurrentPosition() != Position.FULLSCREEN) {
            updateStatus(Position.HALF_SCREEN)
          }
          requireView().findViewById<TextSwitcher>(R.id.route_map_info_description).viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
      })

      presenter?.updateCamera(wayPointFeature)
      presenter?.updateSelectedLayer(wayPointFeature)
    } ?: {
      presenter?.deselectAllWayPoints()
    }.invoke()
  }

  /**
   * Every move lasts 180 ms. Half screen and close set the icon to 90° and fullscreen sets it to
   * -90°. The arrow container is faded in for half screen, faded out for close, and left unchanged
   * for fullscreen.
   */
  override fun updateStatus(newStatus: Position) {
    activity?.let {
      when (newStatus) {
        Position.HALF_SCREEN -> {
          requireView().findViewById<FloatingActionButton>(R.id.route_map_info_icon).animate().rotation(90f).setDuration(180).start()
          requireView().findViewById<RelativeLayout>(R.id.route_map_arrow_container).animate().alpha(1f).setDuration(180).start()
          // The panel's top sits 270dp above the bottom edge. On a 1920px screen at density 3,
          // that is 1920 - 810 = 1110.
          requireView().findViewById<RelativeLayout>(R.id.route_map_info_container).animate().y(getScreenHeight(activity) - getPx(270)).setDuration(180).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
              requireView().findViewById<RelativeLayout>(R.id.route_map_info_container).setBackgroundColor(Color.TRANSPARENT)
              requireView().findViewById<ScrollView>(R.id.route_map_info_description_scrollview).fullScroll(ScrollView.FOCUS_UP)
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            // The map buttons come back only after the panel has settled at half height.
            override fun onAnimationEnd(animation: Animator?) {
              requireView().findViewById<FloatingActionButton>(R.id.route_map_back_btn).visibility = View.VISIBLE
              requireView().findViewById<FloatingActionButton>(R.id.route_map_fab_map_view).visibility = View.VISIBLE
              requireView().findViewById<FloatingActionButton>(R.id.route_map_fab_user_location).visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }
          }).start()
        }
        Position.FULLSCREEN -> {
          requireView().findViewById<FloatingActionButton>(R.id.route_map_info_icon).animate().rotation(-90f).setDuration(180).start()
          // The panel fills the screen from y 0. It turns white and the map buttons hide as soon
          // as the animation starts, since the panel then covers the map.
          requireView().findViewById<RelativeLayout>(R.id.route_map_info_container).animate().y(0f).setDuration(180).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
              requireView().findViewById<RelativeLayout>(R.id.route_map_info_container).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.white, null))
              requireView().findViewById<FloatingActionButton>(R.id.route_map_back_btn).visibility = View.INVISIBLE
              requireView().findViewById<FloatingActionButton>(R.id.route_map_fab_map_view).visibility = View.INVISIBLE
              requireView().findViewById<FloatingActionButton>(R.id.route_map_fab_user_location).visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {

            }

            override fun onAnimationCancel(animation: Animator?) {
            }
          }).start()
        }
        Position.CLOSE -> {
          requireView().findViewById<FloatingActionButton>(R.id.route_map_info_icon).animate().rotation(90f).setDuration(180).start()
          requireView().findViewById<RelativeLayout>(R.id.route_map_arrow_container).animate().alpha(0f).setDuration(180).start()
          // Moves the panel back to the off-screen start position used in onViewCreated.
          requireView().findViewById<RelativeLayout>(R.id.route_map_info_container).animate().y(getScreenHeight(activity)).setDuration(180).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
              requireView().findViewById<RelativeLayout>(R.id.route_map_info_container).setBackgroundColor(Color.TRANSPARENT)
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
              requireView().findViewById<FloatingActionButton>(R.id.route_map_back_btn).visibility = View.VISIBLE
              requireView().findViewById<FloatingActionButton>(R.id.route_map_fab_map_view).visibility = View.VISIBLE
              requireView().findViewById<FloatingActionButton>(R.id.route_map_fab_user_location).visibility = View.VISIBLE
              // The text is cleared only after the slide-out ends, so it does not vanish while
              // still visible.
              requireView().findViewById<TextSwitcher>(R.id.route_map_info_description).setText("")
            }

            override fun onAnimationCancel(animation: Animator?) {
            }
          }).start()
        }
      }
      // The position is recorded as soon as the animations start, so getCurrentPosition reports
      // the target state while they run.
      presenter?.updateCurrentPosition(newStatus)
    }
  }

  /**
   * Takes the full display height in pixels from the default display, or 0 when there is no
   * activity.
   */
  private fun getScreenHeight(activity: FragmentActivity?): Float {
    return activity?.let {
      val metrics = DisplayMetrics()
      it.windowManager.defaultDisplay.getMetrics(metrics)
      return metrics.heightPixels.toFloat()
    } ?: 0f
  }

  /**
   * The hosting activity must implement Navigator, or the cast throws.
   */
  private fun onBackPressed() {
    (activity as Navigator).navigateBack()
  }

  /**
   * The chosen layer option is passed on with a context, and the choice is ignored when the
   * fragment is detached.
   */
  override fun mapLayerCallback(optSelected: String) {
    context?.let {
      presenter?.updateMapLayer(it, optSelected)
    }
  }

  override fun onResume() {
    super.onResume()
    // Each lifecycle callback below is forwarded to the MapView so it follows the fragment's
    // lifecycle.
    requireView().findViewById<MapView>(R.id.route_map_map)?.onResume()
  }

  override fun onStart() {
    super.onStart()
    requireView().findViewById<MapView>(R.id.route_map_map)?.onStart()
  }

  override fun onStop() {
    super.onStop()
    requireView().findViewById<MapView>(R.id.route_map_map)?.onStop()
  }

  override fun onPause() {
    super.onPause()
    requireView().findViewById<MapView>(R.id.route_map_map)?.onPause()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Uses view?. rather than requireView, because state can be saved when the fragment has no
    // view and requireView would throw there.
    view?.findViewById<MapView>(R.id.route_map_map)?.onSaveInstanceState(outState)
  }

  override fun onLowMemory() {
    super.onLowMemory()
    view?.findViewById<MapView>(R.id.route_map_map)?.onLowMemory()
  }

  /**
   * The map is destroyed with the view, which is already gone by the fragment's onDestroy.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    view?.findViewById<MapView>(R.id.route_map_map)?.onDestroy()
  }

  /**
   * Classifies a fling by pixel distance and velocity in pixels per second. A mostly horizontal
   * fling needs over 200px and 300px/s. A downward fling needs 1400px/s and over 600px in
   * fullscreen or 300px in half screen. An upward fling needs over 300px and 1400px/s and is never
   * reported in fullscreen. For example, dx=250, dy=-40, vX=500 gives RIGHT.
   */
  private fun directionForSwipe(e1: MotionEvent, e2: MotionEvent, vX: Float, vY: Float): SwipeDirection {
    // Screen y grows downward, so a positive yDiff means a downward fling. For example, dy=400,
    // vY=1500 in half screen gives DOWN, but the same fling in fullscreen gives NONE.
    val yDiff = e2.y - e1.y
    val xDiff = e2.x - e1.x
    return if (abs(xDiff) > abs(yDiff) && abs(xDiff) > 200 && abs(vX) > 300) {
      if (xDiff > 0) SwipeDirection.RIGHT
      else SwipeDirection.LEFT
    } else if (yDiff > 0 && presenter?.getCurrentPosition() == Position.FULLSCREEN && abs(yDiff) > 600 && abs(vY) > 1400) {
      SwipeDirection.DOWN
    } else if (yDiff > 0 && presenter?.getCurrentPosition() == Position.HALF_SCREEN && abs(yDiff) > 300 && abs(vY) > 1400) {
      SwipeDirection.DOWN
    } else if (yDiff > 0) {
      SwipeDirection.NONE
    } else if (presenter?.getCurrentPosition() == Position.FULLSCREEN) {
      SwipeDirection.NONE
    } else if (abs(yDiff) > 300 && abs(vY) > 1400) {
      SwipeDirection.UP
    } else {
      SwipeDirection.NONE
    }
  }

}

// converts density-independent pixels to screen pixels
fun getPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
