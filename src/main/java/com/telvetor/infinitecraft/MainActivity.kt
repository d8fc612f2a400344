/*
 * Runs a crafting game. A bottom ChipGroup lists every element the player owns, and dragging one
 * of them into the box layout drops a chip there that can then be moved. When one dropped chip
 * lands on another, both names go to a remote combine endpoint on an IO coroutine, and back on the
 * main thread the pair is replaced by the crafted result. Owned elements persist through
 * ElementSharedPreferences, which is seeded with four starter elements on first run, and the
 * counter shows how many were found beyond those four. The `working` flag lets touch-driven
 * combines run one at a time, and draggedWidth/draggedHeight carry the picked chip's size into the
 * drop hit tests. One mute preference silences both sound and vibration.
 */
package com.telvetor.infinitecraft

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.DragEvent
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.children

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import com.telvetor.infinitecraft.databinding.ActivityMainBinding
import com.telvetor.infinitecraft.models.ChipHolder
import com.telvetor.infinitecraft.models.ChipViewHolder
import com.telvetor.infinitecraft.models.Element
import com.telvetor.infinitecraft.utils.ElementSharedPreferences
import com.telvetor.infinitecraft.views.DotView

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * All lateinit views are assigned during onCreate, before any listener that reads them can
     * fire.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var boxLayout: RelativeLayout
    private lateinit var chipGroup: ChipGroup
    private lateinit var searchView: SearchView
    private lateinit var parentLayout: ConstraintLayout
    /**
     * Reassigned for every sound played; each instance releases itself when playback completes.
     */
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var buttonBrush: AppCompatImageButton
    private lateinit var elementCountView : MaterialTextView
    /**
     * Set on ACTION_DOWN of a dropped chip and read on ACTION_MOVE, so a move is only valid after
     * a down that found a matching holder in chipsDropped.
     */
    private lateinit var currentChipHolder: ChipHolder
    private lateinit var mAdView : AdView
    /**
     * The endless background animation; onDestroy cancels it so it stops holding the dot view.
     */
    private lateinit var dotsAnimator: ValueAnimator
    /**
     * Size of the chip last pressed in the bottom list; the drop code uses half of it to center
     * the dropped chip on the finger and to size the hit rectangle.
     */
    private var draggedWidth:Int = 0
    private var draggedHeight:Int  = 0
    /**
     * Set true when a combine request starts and cleared once its result is handled or the request
     * fails; ACTION_UP on a dropped chip skips combining while it is true.
     */
    private var working:Boolean = false
    /**
     * Stays null until the interstitial finishes loading; the brush button only shows it when it
     * is non-null.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private val viewIdGenerator = AtomicInteger(15000000)
    /**
     * Base address of the combine endpoint; the JVM system property combine.url points both
     * requests elsewhere.
     */
    private val combineUrl = System.getProperty("combine.url", "https://infinite-craft.api.example/")

    /**
     * Built on first access, which happens in getData after the activity context exists.
     */
    private val elementSharedPreferences by lazy {
        ElementSharedPreferences(this)
    }
    /**
     * Every element the player owns, in the order found; the first four are the starter set, which
     * is why the counter subtracts 4.
     */
    private var elements: ArrayList<Element> = ArrayList()
    /**
     * One holder is appended for every chip made by createDroppedChip; the touch handler searches
     * it to find the holder of the pressed chip, and the brush button clears it.
     */
    private var chipsDropped = ArrayList<ChipHolder>()

    /**
     * getData runs after chipGroup and elementCountView are assigned because it writes the counter
     * and adds the bottom chips. setSearchView also runs before any bottom chip can be touched,
     * since their touch handler collapses the search view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        animateDots()
        setJoyBitsCollab()
        checkSoundMutedPrefs()

        chipGroup = findViewById(R.id.chipGroup)
        buttonBrush = findViewById(R.id.button_clean)
        elementCountView = findViewById(R.id.elementCount)
        setBoxLayout()
        setSearchView()
        parentLayout = findViewById(R.id.parentActivity)

        getData()

        // Besides clearing chipsDropped, removes only ChipViewHolder children, so any other view
        // in the box, such as a running reveal effect, stays.
        buttonBrush.setOnClickListener {
            // Remove all previously dropped chips
            chipsDropped.clear()

            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.")
            }

            // Iterate through all the children of boxLayout and remove them if they are instances of ChipViewHolder
            for (i in boxLayout.childCount - 1 downTo 0) {
                // Walking from the last index down keeps the indices not yet visited valid while
                // children are removed.
                if (boxLayout.getChildAt(i) is ChipViewHolder) {
                    boxLayout.removeViewAt(i)
                }
            }
        }

        setAdmob()


        val activityRootView = findViewById<View>(android.R.id.content)
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            activityRootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = activityRootView.rootView.height
            val keypadHeight = screenHeight - r.bottom
        }
    }

    /**
     * The box accepts drags started from the bottom chips. A drop either places the carried chip
     * at the drop point or, when it lands on an existing chip, combines the two.
     */
    private fun setBoxLayout(){
        boxLayout = findViewById(R.id.box)
        boxLayout.setOnDragListener(fun(v: View?, event: DragEvent): Boolean {
            if (v == null) {
                return false
            }
            when (event.action) {
                // Returning true here is what registers the box to receive the rest of this drag's
                // events, including the drop.
                DragEvent.ACTION_DRAG_STARTED -> {
                    return true
                }
                DragEvent.ACTION_DRAG_ENTERED -> {
                    return true
                }
                DragEvent.ACTION_DRAG_LOCATION -> {
                    // Called for its side effect: the chip under the drag shadow gets a thicker
                    // stroke while all other chips are reset.
                    areViewsTouchingInCoord(event, v.id)
                    return true
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    return true
                }
                DragEvent.ACTION_DROP -> {
                    // The local state is the ChipViewHolder created when the bottom chip was
                    // pressed, and the clip item holds that element's name with its leading
                    // symbols stripped.
                    val viewState = event.localState
                    if (viewState != null) {
                        val view = viewState as View
                        val item: ClipData.Item = event.clipData.getItemAt(0)
                        // Hit-tests a rectangle of the dragged chip's size centered on the drop
                        // point against the chips already in the box.
                        val chip2 = areViewsTouchingInCoord(event, v.id)

                        // Combine path: the carried chip is placed at the drop point, so it stays
                        // when nothing is crafted; handleResult gets it as chip1 and places the
                        // crafted chip at chip2's position.
                        if(chip2 != null){
                            (v as RelativeLayout).addView(view, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                            view.x = (event.x.toInt()-(draggedWidth/2)).toFloat()
                            view.y = (event.y.toInt()-(draggedHeight/2)).toFloat()
                            working = true
                            // Removes only the leading run of symbols, marks, digits, separators
                            // and control characters, so a label made of an emoji, a space and
                            // then "Fire" is sent as "Fire"; characters after the first letter are
                            // kept.
                            val stripNonLetters = Regex("^(?:[\\p{So}\\p{M}\\p{N}\\p{Z}\\p{C}])+")
                            val url="${combineUrl}?elem1=${Uri.encode(item.text.toString())}&elem2=${Uri.encode(stripNonLetters.replace(chip2.chipView.text, ""))}"
                            // The blocking request runs on the IO dispatcher, and handleResult is
                            // posted back to Main because it changes views.
                            GlobalScope.launch(Dispatchers.IO) { // Use Dispatchers.IO for I/O tasks
                                // Perform network request
                                val result = makeNetworkRequest(url,applicationContext)

                                // Switch to the main thread to update UI
                                withContext(Dispatchers.Main) {
                                    handleResult(result, view as ChipViewHolder, chip2)
                                }
                            }
                        }else{
                            view.visibility = View.VISIBLE
                            val chip = (view as ChipViewHolder)
                            setupDoubleTapListener(chip, applicationContext)

                            // Centers the chip on the finger using the bottom chip's measured
                            // size, since the new chip has not been laid out yet. Example: a drop
                            // at (300, 500) with a 120×48 chip gives (240, 476).
                            val coordsX =  event.x.toInt()-(draggedWidth/2)
                            val coordsY = event.y.toInt()-(draggedHeight/2)
                            val layoutParams = RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            (chip.parent as? ViewGroup)?.removeView(view)
                            (v as RelativeLayout).addView(view, layoutParams)
                            // With default params the chip is laid out at the box's top-left, so
                            // setting x and y moves it there by translation.
                            chip.x = coordsX.toFloat()
                            chip.y = coordsY.toFloat()
                        }
                    }
                    // Reporting the drop as handled makes ACTION_DRAG_ENDED see a true result.
                    return true
                }

                DragEvent.ACTION_DRAG_ENDED -> {
                    // A drag released outside the box ends with a false result, and the carried
                    // view is made visible again.
                    if(!event.result){
                        if (event.localState != null) {
                            (event.localState as View).visibility = View.VISIBLE
                        }
                    }
                    return true
                }
            }


            return false
        });
    }

    /**
     * Blocking GET that must run off the main thread. It returns the parsed body only on HTTP 200
     * and null on any other status or on an exception, including a body that is not valid JSON.
     * It leaves `working` to handleResult, which clears it on the main thread.
     */
    internal fun makeNetworkRequest(url: String,context : Context): JSONObject? {

        val jsonUrl = URL(url)
        var result: JSONObject? = null
        val urlConnection = jsonUrl.openConnection() as HttpURLConnection
        try {
            urlConnection.requestMethod = "GET"
            urlConnection.connectTimeout = 15000 // Set timeout to 15 seconds
            urlConnection.readTimeout = 15000
            // Both timeouts are 15 s; exceeding either throws into the catch below.
            if(urlConnection.responseCode == HttpURLConnection.HTTP_OK){
                val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                val stringBuilder = StringBuilder()
                var line:String?
                // read data from the InputStream
                while (bufferedReader.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
                result =  JSONObject(stringBuilder.toString())
            }

        } catch (e: Exception) { //Catch the download exception
            // The request runs on an IO thread, so the toast is posted to the UI thread.
            runOnUiThread{
                Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        } finally {
            // The connection is disconnected whether the request succeeded or threw.
            urlConnection.disconnect()
        }


        return result
    }

    /**
     * Expects the keys "result", "emoji" and "new". A missing key or a wrong type throws and is
     * caught, which only clears `working` and leaves both chips in place. A null result, for
     * example after a failed request, does the same.
     */
    internal fun handleResult(result: JSONObject?, chip1 : ChipViewHolder, chip2: ChipViewHolder) {

        if (result != null) {
            try {
                val craftedElement:String = result.getString("result")
                val craftedEmoji:String = result.getString("emoji")
                val craftedIsNew:Boolean = result.getBoolean("new")
                // Both strokes return to normal width before any outcome, undoing the highlight
                // from the hit test.
                chip1.chipView.chipStrokeWidth = 2F
                chip2.chipView.chipStrokeWidth = 2F
                // A result of "Nothing" means no combination exists, and both source chips stay
                // where they are.
                if(craftedElement == "Nothing"){
                   working = false
                   return
                }
                if(!(soundMuted)){
                    mediaPlayer = MediaPlayer.create(this, R.raw.effect2)
                    mediaPlayer.start()
                    mediaPlayer.setOnCompletionListener { mp -> mp.release() }
                }
                val craftedElementToElement = Element(craftedElement, craftedEmoji)
                var alreadyExists = false
                // Relies on Element's equality. Only an element not yet owned is appended, saved,
                // counted and added to the bottom list; with 6 owned elements the counter reads 2.
                if (!(elements.contains(craftedElementToElement))){
                    elements.add(craftedElementToElement)
                    elementSharedPreferences.saveElementList(elements)
                    elementCountView.text = (elements.size-4).toString()
                    chipGroup.addView(createBottomChip(craftedElementToElement))
                }else{
                    alreadyExists = true
                }

                // The server's "new" flag decides only whether the chip's badge text is shown. The
                // reveal effect below depends instead on whether the element was missing from the
                // local list.
                var chipCrafted = createDroppedChip(craftedElementToElement, craftedIsNew)
                createChipAtCoordinates(!alreadyExists, chipCrafted, boxLayout,chip2.x,chip2.y,applicationContext)

                // Both source chips shrink away and are removed, leaving only the crafted chip.
                animateChipDisappear(chip1, boxLayout)
                animateChipDisappear(chip2, boxLayout)
                working=false
            } catch (e: Exception) {
                working=false
            }
        } else {
            working=false
        }
    }

    /**
     * Rebuilds the dragged chip's rectangle from the drop point minus half the dragged size and
     * converts it to screen coordinates by adding the box's screen position. Example: a box at
     * screen (0, 200), a drop at (300, 500) and a 120×48 size give (240, 676)–(360, 724). Strict
     * comparisons mean shared edges do not count. The first overlapping child in child order wins,
     * and every chip's stroke is reset before that one is highlighted.
     */
    private fun areViewsTouchingInCoord(event:DragEvent,layoutId: Int): ChipViewHolder? {

        var x1 = (event.x-(draggedWidth/2))
        var y1 = (event.y-(draggedHeight/2))
        var foundviewThatWasTouched :ChipViewHolder? = null

        // Convert the drop coordinates to absolute screen coordinates
        val boxLayoutAbsoluteCoords = IntArray(2)
        boxLayout.getLocationOnScreen(boxLayoutAbsoluteCoords)
        x1 += boxLayoutAbsoluteCoords[0]
        y1 += boxLayoutAbsoluteCoords[1]
        for (childView in boxLayout.children) {
            if (childView is ChipViewHolder) {
                childView.chipView.chipStrokeWidth = 2F
                var singleAbsoluteCoords = IntArray(2)
                childView.getLocationOnScreen(singleAbsoluteCoords)
                val x2 = singleAbsoluteCoords[0]
                val y2 = singleAbsoluteCoords[1]
                val w2 = childView.width
                val h2 = childView.height

                if(foundviewThatWasTouched == null){
                    // Check for intersection
                    if (x1 < x2 + w2 && x1 + draggedWidth > x2 &&
                        y1 < y2 + h2 && y1 + draggedHeight > y2 &&
                        childView.id != layoutId
                    ) {
                        // The views intersect
                        foundviewThatWasTouched = childView
                        childView.chipView.chipStrokeWidth = 4F
                    }
                }
            }
        }
        return foundviewThatWasTouched
    }

    /**
     * Records the install time first, so the rating check later always finds a stored date. Seeds
     * the starter elements once, then loads the saved list into the counter and the bottom
     * ChipGroup.
     */
    fun getData(){

        storeInstallationDate(applicationContext)

        val prefs = applicationContext.getSharedPreferences("FirstRun", Context.MODE_PRIVATE)


        // A missing key defaults to true, so a fresh install takes the seeding branch and the flag
        // is then written as false.
        val isFirstRun = prefs.getBoolean("firstRun", true)
        if (isFirstRun) {
            val list = java.util.ArrayList<Element>()
            list.add(Element("Water", "\uD83D\uDCA7"))
            list.add(Element("Fire", "\uD83D\uDD25"))
            list.add(Element("Wind", "\uD83C\uDF2C\uFE0F"))
            list.add(Element("Earth", "\uD83C\uDF0D"))
            elementSharedPreferences.saveElementList(list)
            prefs.edit().putBoolean("firstRun", false).apply()
        }
        // The loaded list replaces the in-memory one, and the counter excludes the four starters.
        elements = elementSharedPreferences.getElementList()
        elementCountView.text = (elements.size-4).toString()

        for (elem in elements) {
            chipGroup.addView(createBottomChip(elem))
        }

    }

    /**
     * Builds one bottom-list chip. Pressing it starts a platform drag that carries a fresh
     * ChipViewHolder as local state.
     */
    fun createBottomChip(elem : Element): Chip {


        val chip = Chip(this).apply {
            text = elem.getStringElement()
            setEnsureMinTouchTargetSize(false)
            chipStrokeWidth = 2F
            rippleColor = chipBackgroundColor
            id = View.generateViewId()

            // Apply animation
            animate().apply {
                scaleX(1f)
                scaleY(1f)
                alpha(1f)
                duration = 500 // Set the duration of the animation in milliseconds
                start()
            }
        }

        // The drag starts on ACTION_DOWN itself; every other action returns false.
        chip.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Collapses the search view and drops its focus so the keyboard does not cover
                    // the box during the drag.
                    searchView.isIconified = true
                    searchView.clearFocus()
                    if(!(soundMuted)){
                        mediaPlayer = MediaPlayer.create(this, R.raw.effect1)
                        mediaPlayer.start()
                        mediaPlayer.setOnCompletionListener { mp -> mp.release() }
                    }

                    // Recorded here because the drop handler needs a measured size, and the
                    // carried chip has none until it is laid out.
                    draggedHeight = chip.height
                    draggedWidth = chip.width
                    val stripNonLetters = Regex("^(?:[\\p{So}\\p{M}\\p{N}\\p{Z}\\p{C}])+")
                    // The same leading-symbol stripping as the combine request, so the clip text
                    // is the bare element name.
                    val item = ClipData.Item(stripNonLetters.replace(chip.text, ""))

                    val data = ClipData(
                        stripNonLetters.replace(chip.text, ""),
                        arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),
                        item
                    )
                    val shadowBuilder = View.DragShadowBuilder(view)

                    // The dropped chip travels with the drag as its local state
                    var chip2 = createDroppedChip(elem, false)
                    chip2.visibility = View.VISIBLE
                    view.startDragAndDrop(data, shadowBuilder, chip2, 0)

                    true
                }
                else -> {
                    false
                }
            }
        }
        return chip
    }
    /**
     * Creates a chip for the box, attaches the double-tap and drag handling, and registers a
     * holder at (0, 0) in chipsDropped. Each call also schedules a rating check 2 s later on the
     * main looper; showRateApp's stored flag keeps the dialog to one appearance.
     */
    fun createDroppedChip(elem: Element,isNew: Boolean): ChipViewHolder {

        val chip = ChipViewHolder(applicationContext,elem.getStringElement())

        if(isNew){
            // The badge text is shown only for elements the server flags as new.
            chip.textView.visibility = View.VISIBLE
        }
        // A unique id lets chipTouching skip the chip being dragged when it compares it with the
        // box's children.
        chip.id = View.generateViewId()
        chip.chipView.chipStrokeWidth = 2.0f

        setupDoubleTapListener(chip,this)

        chipsDropped.add(ChipHolder(chip, 0f, 0f))

        //Check if need to show ratedialog
        Handler(Looper.getMainLooper()).postDelayed({
            if (hasTwoDaysPassedSinceInstallation(applicationContext)) {
                showRateApp(this)
            }
        }, 2000)

        return chip
    }

    /**
     * Shrinks and fades the chip over 300 ms, then hides it and removes it from the parent only
     * when the animation ends, so the removal never cuts the animation short.
     */
    private fun animateChipDisappear(chip: ChipViewHolder,parent: RelativeLayout) {
        // Start the exit animation
        chip.animate()
            .scaleX(0f)
            .scaleY(0f)
            .alpha(0f)
            .setDuration(300) // Set the duration of the animation in milliseconds
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Remove the chip after the animation is complete
                    chip.visibility = View.GONE
                    parent.removeView(chip)
                }
            })
            .start()
    }

    /**
     * Styles the search text and filters the bottom chips as the query changes. Returning false
     * from both callbacks leaves the default SearchView handling in place.
     */
    private fun setSearchView(){
        searchView = findViewById(R.id.searchView)
        val searchPlate = searchView.findViewById<TextView>(androidx.appcompat.R.id.search_src_text)
        searchPlate.setTextColor(Color.BLACK)
        searchPlate.setHintTextColor(Color.GRAY)
        searchView.apply {
            setOnClickListener {
                onActionViewExpanded()
                showKeyboard(searchView,this@MainActivity)
            }

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    filterChips(newText)
                    return false
                }
            })
        }
    }
    /**
     * Focus is requested first because the input method only opens for a focused view.
     */
    private fun showKeyboard(view: View,context :Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.requestFocus()
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Case-insensitive substring match on the full chip text: "at" keeps "Water" and hides "Fire".
     * A null or empty query shows every chip.
     */
    fun filterChips(filterText: String?) {
        val query = filterText?.lowercase(Locale.getDefault())
        for (i in 0 until chipGroup.childCount) {
            (chipGroup.getChildAt(i) as? Chip)?.let {
                val chipText = it.text.toString().lowercase(Locale.getDefault())
                // Check if the chip text contains the query or if query is empty/null
                if (query.isNullOrEmpty() || chipText.contains(query)) {
                    it.visibility = View.VISIBLE // Show chip
                } else {
                    it.visibility = View.GONE // Hide chip
                }
            }
        }
    }

    /**
     * Adds the crafted chip to the box, offsets its margins by half its current width and height
     * from the given point, and grows it in. For an element new to the local list, it also plays a
     * reveal effect behind it. It ends with a short vibration.
     */
    private fun createChipAtCoordinates(isNewElement : Boolean,chip: ChipViewHolder, parentLayout: RelativeLayout, x2: Float, y2: Float, context: Context) {
        // Add chip to parentLayout
        parentLayout.addView(chip)

        // Set the position based on the provided coordinates
        val layoutParams = chip.layoutParams as RelativeLayout.LayoutParams
        layoutParams.leftMargin = x2.toInt() - (chip.width / 2)
        layoutParams.topMargin = y2.toInt() - (chip.height / 2)
        chip.requestLayout()

        // Start the animation to gradually increase the scale of the chip and alpha
        chip.scaleX = 0f
        chip.scaleY = 0f
        chip.alpha = 0f
        chip.visibility = View.VISIBLE
        chip.animate()
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(500) // Set the duration of the animation in milliseconds
            .start()


        // The effect is 150 dp square and is inserted at index 0, so it draws beneath every other
        // child of the box.
        if(isNewElement){

            val lottieAnimationView = LottieAnimationView(context)

            // Set the size of the reveal effect
            lottieAnimationView.layoutParams = FrameLayout.LayoutParams(
                dpToPx(150,context),
                dpToPx(150,context)
            )
            // Set the animation file for the LottieAnimationView
            lottieAnimationView.setAnimation("reveal.json")

            // Add the LottieAnimationView to the parent layout
            parentLayout.addView(lottieAnimationView, 0)

            // Center the effect on the chip once it has been laid out
            chip.post {
                // Runs in a post so that the chip and the effect have measured sizes before the
                // effect is centered on the chip.
                val chipCenterX = chip.x + chip.width / 2
                val chipCenterY = chip.y + chip.height / 2
                lottieAnimationView.x = chipCenterX - lottieAnimationView.width / 2
                lottieAnimationView.y = chipCenterY - lottieAnimationView.height / 2
            }

            // Start the animation
            lottieAnimationView.playAnimation()

            // Remove the Lottie effect after a delay
            lottieAnimationView.post {
                // Start the animation
                lottieAnimationView.playAnimation()

                // Cancels the effect and removes it 2 s after the effect's first post runs, so it
                // never stays in the box.
                lottieAnimationView.postDelayed({
                    // Stop the animation and remove it from the parent layout
                    lottieAnimationView.cancelAnimation()
                    parentLayout.removeView(lottieAnimationView)
                }, 2000) // Delay in milliseconds (e.g., 2 seconds)
            }
        }


        vibratePhone(applicationContext, 50)
    }
    /**
     * Converts dp to pixels and truncates the result: 150 dp at density 2.75 gives 412 px.
     */
    fun dpToPx(value: Int, context: Context): Int {
        val density = context.resources.displayMetrics.density
        return (value * density).toInt()
    }
    /**
     * The mute setting also suppresses vibration. API 26 and later use a one-shot VibrationEffect,
     * while older versions use the duration overload.
     */
    private fun vibratePhone(context: Context, milliseconds: Long) {
        if(!(soundMuted)){
            val vibrator = ContextCompat.getSystemService(context, Vibrator::class.java)

            if (vibrator?.hasVibrator() == true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    // Deprecated in API level 26. Use vibrator.vibrate(VibrationEffect) instead.
                    vibrator.vibrate(milliseconds)
                }
            }
        }
    }

    /**
     * Drives the background for as long as the activity exists. A 0→500 value runs over 20 s and
     * reverses forever, and each dot is placed at its original position plus its direction times
     * the value: a dx of 0.1 at a value of 250 moves the dot 25 px.
     */
    private fun animateDots() {
        val dotView = findViewById<DotView>(R.id.dotView)

        // Animate the entire flow
        val animator = ValueAnimator.ofFloat(0f, 500f)
        animator.duration = 20000 // Set the duration of the animation in milliseconds
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.REVERSE
        animator.addUpdateListener { animation ->
            val animatedValue = animation.animatedValue as Float

            for (dot in dotView.dots) {
                // Calculate the new position of the dot
                val dx = dot.dx * animatedValue
                val dy = dot.dy * animatedValue

                // Update the dot's position
                dot.x = dot.originalX + dx
                dot.y = dot.originalY + dy
            }

            // Moving the dots does not redraw anything on its own, so the view is invalidated on
            // every frame.
            dotView.invalidate() // Redraw the view
        }
        dotsAnimator = animator
        animator.start()
    }

    /**
     * Cancels the dot animation, then stops and releases only a player that is still playing,
     * since finished players release themselves; any exception here is printed and ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        dotsAnimator.cancel()
        try{
            if (::mediaPlayer.isInitialized && mediaPlayer.isPlaying) {
                mediaPlayer.stop()
                mediaPlayer.release()
            }
        }catch (e :Exception){
            System.out.print(e)
        }
    }

    /**
     * Loaded from preferences in checkSoundMutedPrefs; it gates both sound effects and vibration.
     */
    private var soundMuted = false

    /**
     * Matches the volume icon to the stored mute flag. Each tap flips the flag, swaps the icon and
     * writes the new value back.
     */
    private fun checkSoundMutedPrefs() {
        val prefs = applicationContext.getSharedPreferences("soundMuted", Context.MODE_PRIVATE)
        val value = prefs.getBoolean("soundMuted", false)
        var buttonVolume = findViewById<AppCompatImageButton>(R.id.button_volume)

        if (value) {
            buttonVolume.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_off))
            soundMuted=true
        } else {
            buttonVolume.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_up))
            soundMuted=false
        }
        buttonVolume.setOnClickListener {
            soundMuted = !soundMuted // Invert the current state

            if (soundMuted) {
                buttonVolume.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_off))
            } else {
                buttonVolume.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_up))
            }

            // Save the updated state to SharedPreferences
            prefs.edit().putBoolean("soundMuted", soundMuted).apply()
        }
    }

    /**
     * Tapping the logo opens its link through an ACTION_VIEW intent.
     */
    private fun setJoyBitsCollab() {
        var joybitslogo = findViewById<AppCompatImageView>(R.id.joybits_colab)

        joybitslogo.setOnClickListener {

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.adjust.com/YOUR_TRACKER_TOKEN"))
            startActivity(intent)
        }
    }

    /**
     * Loads the banner at once and the interstitial in the background. The interstitial callback
     * stores the loaded ad, or null on failure, for the brush button to show.
     */
    private fun setAdmob(){
        mAdView = findViewById<AdView>(R.id.addViewBanner)

        // Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest)

        var adRequestInterstitial = AdRequest.Builder().build()

        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequestInterstitial, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Handle the error.
                mInterstitialAd = null

            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
            }
        })
    }
    /**
     * Every touch on the chip is passed to the gesture detector first. A double tap duplicates the
     * chip to its right: x plus its width here, plus 30 more in duplicateChip. The handler always
     * returns true so the chip keeps receiving the whole gesture.
     */
    private fun setupDoubleTapListener(chipViewHolder: ChipViewHolder,context: Context) {
        val gestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Handle double tap
                val x = chipViewHolder.x + chipViewHolder.width
                val y = chipViewHolder.y

                duplicateChip(chipViewHolder, boxLayout, x, y,context)
                return true
            }
        })

        chipViewHolder.chipView.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            when (event?.action ){
                MotionEvent.ACTION_DOWN ->{
                    // Raises the chip above the other chips, then raises the banner again so chips
                    // never cover it.
                    chipViewHolder.bringToFront()
                    bringAdToFront()
                    if(!(soundMuted)){
                        mediaPlayer = MediaPlayer.create(this, R.raw.effect1)
                        mediaPlayer.start()
                        mediaPlayer.setOnCompletionListener { mp -> mp.release() }
                    }
                    // Stores the press point in the chip's own coordinates. The search matches on
                    // chipView id, and currentChipHolder is only set when a match is found.
                    for (holder in chipsDropped){
                        if(holder.chipViewHolder.chipView.id == v.id){
                            // Found the chip in the list
                            currentChipHolder = holder
                            holder.x = event.x
                            holder.y = event.y
                            break
                        }
                    }
                }
                // Event coordinates are relative to the moving chip, so the stored press point
                // acts as a fixed anchor. A press at (20, 10) followed by a move event at (35, 12)
                // shifts the chip by (+15, +2), which puts the finger back at (20, 10).
                MotionEvent.ACTION_MOVE->{
                    // Rehighlights whichever box chips the dragged chip overlaps while it moves.
                    chipTouching(v)
                    val deltaX = event.x - currentChipHolder.x
                    val deltaY = event.y - currentChipHolder.y

                    // Update the position of the chip based on the delta values
                    chipViewHolder.x += deltaX
                    chipViewHolder.y += deltaY
                }
                MotionEvent.ACTION_UP->{
                    // A new combine starts only when no other request is in progress, and only if
                    // the chip was released over another chip.
                    if(!working){
                    var chip2 : ChipViewHolder? = chipTouching(chipViewHolder)
                    if(chip2 != null){
                        working = true

                        val stripNonLetters = Regex("^(?:[\\p{So}\\p{M}\\p{N}\\p{Z}\\p{C}])+")
                        val url="${combineUrl}?elem1=${Uri.encode(stripNonLetters.replace((v as Chip).text, ""))}&elem2=${Uri.encode(stripNonLetters.replace(chip2.chipView.text, ""))}"
                        GlobalScope.launch(Dispatchers.IO) { // Use Dispatchers.IO for I/O tasks
                            // Perform network request
                            val result = makeNetworkRequest(url,context)

                            // Switch to the main thread to update UI
                            withContext(Dispatchers.Main) {
                                handleResult(result, chipViewHolder,chip2 )
                            }
                        }

                    }
                    }
                }
            }
            true
        }
    }

    /**
     * Resets every box chip's stroke, then thickens the stroke of each one that overlaps v.
     * Because the result is overwritten on each hit, the last overlapping child in child order is
     * returned, unlike the first-hit rule in areViewsTouchingInCoord.
     */
    private fun chipTouching(v: View): ChipViewHolder? {
        var foundviewThatWasTouched :ChipViewHolder? = null
        for (childView in boxLayout.children) {
            if (childView is ChipViewHolder) {

                if(childView.id == v.id){
                    childView.chipView.chipStrokeWidth = 2.0F
                }else{
                    childView.chipView.chipStrokeWidth = 2.0F
                    if(areViewsTouching(v, childView)){
                        foundviewThatWasTouched = childView
                        childView.chipView.chipStrokeWidth = 4.0F

                    }
                }
            }
        }
        return foundviewThatWasTouched
    }
    /**
     * Axis-aligned overlap test on screen rectangles. Touching edges are not an overlap: a view
     * spanning x 0–100 and one starting at x 100 return false.
     */
    private fun areViewsTouching(view1: View, view2: View): Boolean {
        val location1 = IntArray(2)
        val location2 = IntArray(2)

        view1.getLocationOnScreen(location1)
        view2.getLocationOnScreen(location2)

        val x1 = location1[0]
        val y1 = location1[1]
        val x2 = location1[0] + view1.width
        val y2 = location1[1] + view1.height

        val x3 = location2[0]
        val y3 = location2[1]
        val x4 = location2[0] + view2.width
        val y4 = location2[1] + view2.height

        return !(x1 >= x4 || x2 <= x3 || y1 >= y4 || y2 <= y3)
    }

    /**
     * Splits the label into emoji and name: the first run of symbols or unassigned characters
     * becomes the emoji, and the text with every such run removed and trimmed becomes the name. It
     * builds a fresh chip from these, which is not added to `elements`, places it 30 px right of
     * x, grows it in and vibrates.
     */
    internal fun duplicateChip( previousChip: ChipViewHolder, parentLayout : RelativeLayout, x: Float, y: Float,context:Context) {

        val regex = "[\\p{So}\\p{Cn}]+".toRegex()

        // Find emojis in the input string
        val emojis = regex.find(previousChip.chipView.text)?.value ?: ""

        // Remove emoji characters from the string
        val modifiedText = regex.replace(previousChip.chipView.text, "").trim()

        val duplicatedChip = createDroppedChip(Element(modifiedText, emojis),false)

        parentLayout.addView(duplicatedChip)
        // Set the position based on the provided coordinates
        var layoutParams = duplicatedChip.layoutParams as RelativeLayout.LayoutParams
        layoutParams.leftMargin = x.toInt() + 30
        layoutParams.topMargin = y.toInt()
        duplicatedChip.requestLayout()
        duplicatedChip.scaleX = 0f
        duplicatedChip.scaleY = 0f
        duplicatedChip.alpha = 0f
        duplicatedChip.visibility = View.VISIBLE
        duplicatedChip.animate()
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(500) // Set the duration of the animation in milliseconds
            .start()
        vibratePhone(applicationContext, 50)

    }
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false

        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }
    
    /**
     * Keeps the banner drawn above chips that were just brought to the front.
     */
    private fun bringAdToFront() {
        mAdView.bringToFront()
    }

    /**
     * Writes the first-launch time only when the key is absent, so later launches never move it.
     */
    private fun storeInstallationDate(context: Context) {
        val sharedPreferences = context.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE)

        // Check if the key already exists
        if (!sharedPreferences.contains("installationDate")) {
            // Key does not exist, store the installation date
            val editor = sharedPreferences.edit()
            editor.putLong("installationDate", System.currentTimeMillis())
            editor.apply()
        }
    }

    /**
     * Two days is 172,800,000 ms, which fits in an Int. A missing date reads as 0 and would count
     * as passed, but getData stores the date before any chip can schedule this check.
     */
    private fun hasTwoDaysPassedSinceInstallation(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE)
        val installationDate = sharedPreferences.getLong("installationDate", 0)

        val currentTime = System.currentTimeMillis()
        val twoDaysInMillis = 2 * 24 * 60 * 60 * 1000 // 2 days in milliseconds

        return currentTime - installationDate > twoDaysInMillis
    }

    /**
     * Shows the rating dialog at most once: the flag is saved as soon as the dialog is shown,
     * whatever the user picks. "Yes" opens the Play Store app and falls back to the store's web
     * page when no app can handle the market link.
     */
    private fun showRateApp(activity: Activity){
        val sharedPreferences = activity.getSharedPreferences("MyAppPreferences", Context.MODE_PRIVATE)
        val hasAskedForRating = sharedPreferences.getBoolean("hasAskedForRating", false)
        System.out.println(hasAskedForRating)

        if(!(hasAskedForRating)){
            val builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(R.string.ratedialog_title)
            builder.setMessage(R.string.ratedialog_message)

            builder.setPositiveButton(R.string.yes) { dialog, which ->
                // User wants to rate the app
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telvetor.infinitecraft")))
                } catch (e: ActivityNotFoundException) {
                    // Google Play app not installed, open in browser
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.telvetor.infinitecraft")))
                }
            }
            builder.setNegativeButton(R.string.no) { dialog, which ->
                // User doesn't want to rate, do nothing
            }
            builder.show()
            sharedPreferences.edit().putBoolean("hasAskedForRating", true).apply()
        }
    }


}
