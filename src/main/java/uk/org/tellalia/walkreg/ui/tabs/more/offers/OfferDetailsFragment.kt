/*
 * Shows the details of one offer, looked up by an id held in the fragment's arguments, and lets
 * the user open and close its terms text. newInstance stores the id, and onViewCreated logs a
 * screen view, fetches the offer from the Engine's remote data controller and fills in the views.
 * Images that need the view's size wait for a layout pass with positive measured dimensions, then
 * unregister their listener. The offer's link chooses between a browser button and a barcode
 * section. Tapping the terms header calls expand or collapse, which animate the terms container's
 * height and rotate an arrow icon.
 */
package uk.org.tellalia.walkreg.ui.tabs.more.offers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.TellaliaButton
import uk.org.tellalia.walkreg.ui.utils.DialogUtil
import uk.org.tellalia.walkreg.ui.utils.ImageUtil

class OfferDetailsFragment : Fragment() {

    /**
     * The visibility of the terms text serves as the open or closed state: GONE means closed, so a
     * tap starts the expand animation and then shows the text, and the reverse on the next tap.
     */
    private val termsClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (requireView().findViewById<TextView>(R.id.offerDetailsTermsText).visibility == View.GONE) {
                expand()
                requireView().findViewById<TextView>(R.id.offerDetailsTermsText).visibility = View.VISIBLE
            }
            else {
                collapse()
                requireView().findViewById<TextView>(R.id.offerDetailsTermsText).visibility = View.GONE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.offer_details_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the fragment has no context, it returns before analytics and before any view is
        // filled.
        val context = context ?: return
        // This stored flag only selects which screen name is logged for this view.
        if (Prefs.getBoolean("come_from_home", "false")) {
            Engine.instance.analyticsController.trackEvent(
                EventFactory.viewScreen(ScreenName.HOME_FEATURED_ITEM),
                activity
            )
        } else {
            Engine.instance.analyticsController.trackEvent(
                EventFactory.viewScreen(ScreenName.MORE_OFFER_DETAILS),
                activity
            )
        }

        requireView().findViewById<TextView>(R.id.toolbarTitle).text = resources.getString(R.string.back)
        // The hosting activity must implement Navigator, or this cast throws ClassCastException
        // when the toolbar is tapped.
        requireView().findViewById<RelativeLayout>(R.id.toolbarListener).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (activity as Navigator).navigateBack()
            }
        })

        // The key matches the one written by newInstance. The value is null if the fragment was
        // built without arguments, and it is passed to getOffer as it is.
        val contentfulId = arguments?.getString("contentfulId")

        // load data
        val offer = Engine.instance.remoteDataController.getOffer(contentfulId)

        if (offer != null) {

            // required view width and height to load the correct image
            val imageView = requireView().findViewById<ImageView>(R.id.offerDetailsImage)
            // Before the first layout the measured size is zero, so the listener runs on each
            // layout pass until both dimensions are positive. It then requests an image at that
            // pixel size, for example getImage(1080, 600) for a 1080 by 600 view, and removes
            // itself so the image loads once.
            imageView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (imageView.measuredWidth > 0 && imageView.measuredHeight > 0) {
                            val width = requireView().findViewById<ImageView>(R.id.offerDetailsImage).measuredWidth
                            val height = requireView().findViewById<ImageView>(R.id.offerDetailsImage).measuredHeight
                            if (width > 0 && height > 0) {
                                ImageUtil.setImage(requireView().findViewById<ImageView>(R.id.offerDetailsImage), offer.getImage(width,height))
                            }
                            imageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                }
            )

            // set detail items
            val logoWidth = context.resources.getDimension(R.dimen.square_big_btn).toInt()
            ImageUtil.setImage(requireView().findViewById<ImageView>(R.id.offerDetailsLogo), offer.getLogo(logoWidth,logoWidth))
            requireView().findViewById<TextView>(R.id.offerDetailsText).text = offer.title
            requireView().findViewById<TextView>(R.id.offerDetailsExpiry).text = offer.expiryFormattedDate
            val link = offer.link
            // A non-empty link puts the screen in button mode: the barcode section is hidden and
            // the button shows the offer's link title.
            if (link.isNotEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.offerDetailsBarCodeModeContainer).visibility = View.GONE
                requireView().findViewById<TellaliaButton>(R.id.offerDetailsButton).visibility = View.VISIBLE
                requireView().findViewById<TellaliaButton>(R.id.offerDetailsButton).setText(offer.linkTitle)
                // A tap opens the link in the browser through the Navigator activity, then logs an
                // offer-link event keyed by the offer id.
                requireView().findViewById<TellaliaButton>(R.id.offerDetailsButton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        (activity as Navigator).launchBrowser(link)
                        Engine.instance.analyticsController.trackEvent(EventFactory.offerLink(hashMapOf("offerId" to offer.contentfulId)))
                    }
                })
            } else {

                // required view width and height to load the correct image
                val barCodeImageView = requireView().findViewById<ImageView>(R.id.offerDetailsBarCodeImage)
                val barCodeImageViewTree = barCodeImageView.viewTreeObserver
                // Barcode mode is settled only after layout. Until the listener runs, this branch
                // changes no visibility, so the container and button keep their layout defaults.
                barCodeImageViewTree.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (barCodeImageView.measuredWidth > 0 && barCodeImageView.measuredHeight > 0) {
                                val width = requireView().findViewById<ImageView>(R.id.offerDetailsBarCodeImage).measuredWidth
                                val height = requireView().findViewById<ImageView>(R.id.offerDetailsBarCodeImage).measuredHeight

                                val barCodeImageUrl: String
                                if (width > 0 && height > 0) {
                                    barCodeImageUrl = offer.getBarCodeImage(width,height)
                                } else {
                                    barCodeImageUrl = ""
                                }

                                // An empty barcode URL, from a zero size or from getBarCodeImage
                                // itself, hides both the barcode section and the button, so the
                                // offer shows neither a link nor a code.
                                if (barCodeImageUrl.isNotEmpty()) {
                                    requireView().findViewById<LinearLayout>(R.id.offerDetailsBarCodeModeContainer).visibility = View.VISIBLE
                                    requireView().findViewById<TellaliaButton>(R.id.offerDetailsButton).visibility = View.GONE

                                    // set up image view
                                    requireView().findViewById<TextView>(R.id.offerDetailsBarcodeTitle).text = offer.barCodeTitle
                                    ImageUtil.setImage(requireView().findViewById<ImageView>(R.id.offerDetailsBarCodeImage), offer.getBarCodeImage(width,height))
                                }
                                else {
                                    requireView().findViewById<LinearLayout>(R.id.offerDetailsBarCodeModeContainer).visibility = View.GONE
                                    requireView().findViewById<TellaliaButton>(R.id.offerDetailsButton).visibility = View.GONE
                                }

                                // Removing the listener here means the mode is chosen on the first
                                // pass with a positive size and is not recomputed later.
                                barCodeImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            }
                        }
                    }
                )
            }
            requireView().findViewById<TextView>(R.id.offerDetailsAboutText).text = offer.aboutText
            requireView().findViewById<TextView>(R.id.offerDetailsTermsText).text = offer.terms
            // The terms text gets its content now but stays at its layout visibility until the
            // header is tapped.
            requireView().findViewById<RelativeLayout>(R.id.offerDetailsTermsContainer).setOnClickListener(termsClickListener)
        } else {
            // On a null offer only the toast appears, and every detail view keeps what the layout
            // gave it.
            DialogUtil.showToast(context,"There was a problem retrieving the offer data, please try again later")
        }

    }

    /**
     * expand first measures the terms container to find its full height. It then sets the height
     * to 1 pixel and makes the container visible. The animation grows the height linearly toward
     * the target. On the last frame it switches to WRAP_CONTENT, so later content changes can
     * still resize the container. The duration is the height in dp times 4 ms: 300 px at density 2
     * is 150 dp, or 600 ms. The icon turns to 270 degrees.
     */
    private fun expand() {

        requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).measure(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

        val targetHeight = requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).measuredHeight

        requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).layoutParams.height = 1
        requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).visibility = View.VISIBLE
        val animation: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).layoutParams.height = if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).requestLayout()
            }
            // Returning true tells the animation framework that each frame changes the view's
            // bounds, since the height is rewritten on every frame.
            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        animation.duration = (targetHeight / requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).context.getResources().displayMetrics.density).toInt().toLong() *4
        requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).startAnimation(animation)
        requireView().findViewById<ImageView>(R.id.offerDetailsTermsIcon).animate().rotation(270f).start()
    }

    /**
     * collapse starts from the container's current measured height and shrinks it linearly, for
     * example 300, 150, then 0 pixels. On the final frame it hides the container rather than
     * setting a height, which leaves the last small height in the layout params until the next
     * expand overwrites it. Duration uses the same dp times 4 rule, and the icon turns back to 90
     * degrees.
     */
    private fun collapse() {
        val initialHeight = requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).measuredHeight
        val animation: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                if (interpolatedTime == 1f) {
                    requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                    requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).requestLayout()
                }
            }
            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        animation.duration = (initialHeight / requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).context.getResources().displayMetrics.density).toInt().toLong() *4
        requireView().findViewById<LinearLayout>(R.id.offerDetailsTermsTextContainer).startAnimation(animation)
        requireView().findViewById<ImageView>(R.id.offerDetailsTermsIcon).animate().rotation(90f).start()
    }

    companion object {
        /**
         * Stores the id under the same key that onViewCreated reads, so fragments created here
         * always have a non-null id.
         */
        fun newInstance(contentfulId: String): OfferDetailsFragment {
            val fragment = OfferDetailsFragment()
            val args = Bundle()
            args.putString("contentfulId",contentfulId)
            fragment.arguments = args
            return fragment
        }
    }
}
