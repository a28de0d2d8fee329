/*
 * Runs an in-app page capture flow from a floating button laid over the activity's decor view. On
 * native screens a tap waits for the next pre-draw pass, records visible views that carry both an
 * id and a tag, renders the root view to a PNG in the app cache and starts the upload; React
 * Native and Flutter get a bridge event instead. The upload asks the server for a URL keyed by the
 * cached file name and PUTs the image there. Then, on the main thread, it opens a tag dialog whose
 * OK posts the page record. State is shared through fab, NudgeSessionData and the cache directory.
 */
package com.zenmevan.nudgecorev2.repository

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.ViewDetails
import com.zenmevan.nudgecorev2.models.enums.DEVICE_DETAILS
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.models.viewProperty
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.DeviceInfo
import com.zenmevan.nudgecorev2.utility.IdGenerator

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.Buffer

import org.json.JSONObject

/**
 * There is one fab per process: a later attachFab overwrites the reference, so restartAfterExit
 * removes only the newest button.
 */
object ScreenshotHelper {
    /**
     * Assigned in addFloatingButton; reading it before the first attachFab throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fab: ImageView

    fun attachFab(activity: Activity) {
        addFloatingButton(activity)
    }

    /**
     * The button is added straight to the decor view, so it floats over content without changing
     * its layout. It never gets a view id, so collectViewDetails skips it despite its tag.
     */
    fun addFloatingButton(activity: Activity) {
        fab = ImageView(activity).apply {
            tag = "nudgeFab"
            elevation = 10f
            isClickable = true
            setBackgroundResource(R.drawable.ssbotton_background)
            setImageResource(R.drawable.nudgelogo)  // Set the app icon
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START  // Align to the top-left corner
                // These are raw pixels, not dp: 40 from the left and 100 from the top.
                setMargins(40, 100, 16, 16)
            }
        }

        (activity.window.decorView as ViewGroup).addView(fab)

        fab.setOnClickListener { onFabClick(activity, it) }

        // onFabLongClick returns true, which consumes the gesture so the click handler does not
        // also fire.
        fab.setOnLongClickListener { onFabLongClick(activity, it) }
    }

    /**
     * Draws the decor hierarchy at its current size without re-measuring. At four bytes per pixel
     * a 1080x2400 window takes 10,368,000 bytes. A zero dimension before the first layout makes
     * createBitmap throw, which gives null.
     */
    fun captureWindow(activity: Activity): Bitmap?{
        try {
            val rootView = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(
                rootView.width,
                rootView.height,
                Bitmap.Config.ARGB_8888
            )
            Canvas(bitmap).apply {
                rootView.draw(this)
            }
            return bitmap
        } catch (e: Exception) {
            DebugLogger.errorLog("Screenshot Error", e.message.toString(), e)
        }
        return null
    }

    /**
     * Re-measures with EXACTLY specs at the current size and re-lays out at the current bounds
     * before drawing; any failure, including a zero size, is logged and yields null.
     */
    fun captureView(view: View): Bitmap? {
        return try {
            view.measure(
                View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.height, View.MeasureSpec.EXACTLY)
            )
            view.layout(view.left, view.top, view.right, view.bottom)
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            bitmap
        } catch (e: Exception) {
            DebugLogger.errorLog("Screenshot Error", e.message.toString(), e)

            null
        }
    }

    /**
     * The 5000 ms reshow is posted before branching, so the bridge paths, which return early,
     * still get the button back.
     */
    private fun onFabClick(activity: Activity, view: View) {
        fab.visibility = View.INVISIBLE
        fab.postDelayed({ showFabView(fab) }, 5000)
        DebugLogger.debugLog("fabbutton", "clicked1");
        // Platforms 5 and 3 capture their components through the bridge instead
        if (NudgeSessionData.platformEnum == PLATFORM.REACT_NATIVE.ordinal) {
            // The two bridge branches differ only in map key and callback name: "1_TO_5" goes with
            // "RN", and "1_TO_3" goes with "FT".
            val jsData: HashMap<String, Any> = HashMap();
            jsData["1_TO_5"] = "capture_component";
            NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("RN", jsData));
            return
        }
        if (NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal) {
            val jsData: HashMap<String, Any> = HashMap();
            jsData["1_TO_3"] = "capture_component";
            NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("FT", jsData));
            return
        }
        scheduleCapture(activity, fab)
    }

    private fun onFabLongClick(activity: Activity, view: View): Boolean {
        AlertDialog.Builder(activity)
            .setMessage("Do you want to Exit Debug Mode?")
            .setPositiveButton("Yes") { doalog, which ->
                restartAfterExit(activity, doalog, which)
            }
            .setNegativeButton("No", null)
            .show()
        return true
    }

    /**
     * GONE keeps the button out of both the view list and the bitmap. The visibility change
     * requests a layout, so a pre-draw pass follows.
     */
    private fun scheduleCapture(activity: Activity, fabButton: ImageView) {
        fabButton.visibility = View.GONE
        DebugLogger.debugLog("fabbutton", "clicked2");
        val rootView = activity.window.decorView.rootView
        rootView.viewTreeObserver.addOnPreDrawListener(object :
            ViewTreeObserver.OnPreDrawListener {
            // The listener removes itself first, so it runs once and collects details after layout
            // but before drawing.
            override fun onPreDraw(): Boolean {
                DebugLogger.debugLog("fabbutton", "clicked3");
                rootView.viewTreeObserver.removeOnPreDrawListener(this)
                val viewData = collectViewDetails(activity, rootView)
                var fragmentName: String? = ""
                if (activity is AppCompatActivity) {
                    DebugLogger.debugLog("fragmentName", "if Executed")
                }

                // The bitmap is taken 500 ms after the details, so the positions describe the
                // pre-draw frame, not necessarily the image.
                rootView.postDelayed({
                    try {
                        val bitmap = captureView(rootView)
                        // A failed save leaves imageUri null, yet processing still runs whenever a
                        // bitmap exists.
                        val imageUri: Uri? = bitmap?.let { saveScreenshot(it, activity) }
                        DebugLogger.debugLog("uri", imageUri.toString());
                        if (viewData != null && bitmap != null) {
                            processScreenshot(imageUri, bitmap, viewData,activity, fragmentName.toString())
                        }
                    } catch(e:Exception){
                        DebugLogger.errorLog("Screenshot Error", e.message.toString(), e)
                    }
                }, 500)
                return true
            }
        })
        fabButton.postDelayed({ showFabView(fabButton) }, 5000)
    }

    /**
     * Capture entry that forwards data as props. It leaves the button's visibility alone and
     * renders through captureWindow after 1000 ms. data must be a list of maps, since addPage
     * casts props that way when view data exists.
     */
    fun scheduleCaptureWithData(activity: Activity, fabButton: ImageView, data: Any) {
        DebugLogger.debugLog("fabbutton", "clicked2");
        // Flutter collects from the decor view itself; other platforms collect from its root view.
        val target =
            if (NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal) activity.window.decorView else activity.window.decorView.rootView
        target.viewTreeObserver.addOnPreDrawListener(object :
            ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                DebugLogger.debugLog("fabbutton", "clicked3");
                target.viewTreeObserver.removeOnPreDrawListener(this)
                val viewData = collectViewDetails(activity, target)
                var fragmentName: String? = ""
                if (activity is AppCompatActivity) {
                    DebugLogger.debugLog("fragmentName", "if Executed")
                }
                activity.window.decorView.rootView.postDelayed({
                    try {
                        val bitmap = captureWindow(activity)
                        val imageUri: Uri? = bitmap?.let { saveScreenshot(it, activity) }
                        DebugLogger.debugLog("uri", imageUri.toString());
                        if (viewData != null && bitmap != null) {
                            processScreenshot(
                                imageUri,
                                bitmap,
                                viewData,
                                activity,
                                fragmentName.toString(),
                                data
                            )
                        }
                    } catch(e:Exception){
                        DebugLogger.errorLog("Screenshot Error", e.message.toString(), e)
                    }
                }, 1000)
                return true
            }
        })
    }

    /**
     * Saves a lossless PNG to the cache under a generated name ending in _screenshot.png and
     * returns its file URI; the quality of 100 is ignored for PNG. Later stages find the file by
     * that name in the same per-app cache. An IOException gives null.
     */
    fun saveScreenshot(bitmap: Bitmap, activity: Activity): Uri? {
        val fileName = "${IdGenerator.generateId()}_screenshot.png"
        try {
            val cacheDir = activity.cacheDir
            val file = File(cacheDir, fileName)
            val fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()

            return Uri.fromFile(file)
        } catch (e: IOException) {
            DebugLogger.errorLog("ScreenshotHelper", "Error saving image to file: ${e.message}", e)

            e.printStackTrace()
        }
        return null
    }

    private fun showFabView(fabButton: ImageView) {
        fabButton.visibility = View.VISIBLE
    }

    /**
     * Clears enableScreenshot and removes the button from this decor view before recreating the
     * activity.
     */
    private fun restartAfterExit(activity: Activity, dialog: DialogInterface, which: Int) {
        NudgeSessionData.enableScreenshot = false
        (activity.window.decorView as ViewGroup).removeView(fab)
        activity.recreate()
    }

    /**
     * Depth-first, pre-order walk into one flat list; a view that is not VISIBLE is skipped along
     * with its whole subtree. Only views with an id and a non-null tag are kept. For example, tag
     * login and id btn at 40,300, sized 200x80, gives ViewDetails("login", "<package>:id/btn", 40,
     * 300, 200, 80, viewProperty("")).
     */
    fun collectViewDetails(
        activity: Activity,
        view: View
    ): ArrayList<ViewDetails> {
        val viewDetailsList = ArrayList<ViewDetails>()
        if (view.visibility == View.VISIBLE) {
            val location = IntArray(2)
            // Screen coordinates in pixels, not parent-relative like left and top.
            view.getLocationOnScreen(location)
            val x = location[0]
            val y = location[1]
            val width = view.width
            val height = view.height
            val id = view.id
            val dynamicTag = view.tag
            // Runtime-generated ids have no resource name and become "unknown-id". "no-id" is
            // never stored, because views without an id are not added.
            val resourceId: String = try {
                if (id != View.NO_ID) activity.resources.getResourceName(id) else "no-id"
            } catch (e: Resources.NotFoundException) {
                DebugLogger.errorLog("ScreenshotHelper", "Resource not found for ID $id: ${e.message}", e)
                "unknown-id"
            }

            if (activity is FragmentActivity){
                DebugLogger.debugLog("fragmentName", "if Executed")

            }
            DebugLogger.debugLog("fragmentName", "Null")

            DebugLogger.debugLog("viewdetails", "id: $dynamicTag $resourceId $x,$y,$width,$height")
            val viewProp: viewProperty = viewProperty("")
            if (id != View.NO_ID && dynamicTag != null) {
                viewDetailsList.add(ViewDetails(dynamicTag.toString(), resourceId, x, y, width, height,viewProp))
            }

            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    viewDetailsList.addAll(collectViewDetails(activity, child))
                }
            }
        }
        return viewDetailsList
    }

    /**
     * Passes no props; both overloads send null screenshot dimensions.
     */
    fun processScreenshot(file: Uri?, imageData: Bitmap, viewData:List<ViewDetails>,  activity: Activity, fragmentName: String) {
        processScreenshot(file, imageData, viewData,activity, fragmentName,null);
    }
    fun processScreenshot(
        file: Uri?,
        imageData: Bitmap,
        viewData: List<ViewDetails>?,
        activity: Activity,
        fragmentName: String,
        props: Any?
    ) {
        sendScreenshotPage(file,imageData,viewData,activity,fragmentName,props, null, null);
    }

    /**
     * Called by the tag dialog's OK button. A non-empty tag is added to addPage's body, which Gson
     * serialises (cmpts as nested JSON) and POSTs to globalUrl plus "pages", so globalUrl must end
     * with a slash. An empty tag only shows a toast; the dialog still closes, so nothing is sent.
     */
    private fun submitPage(
        input: EditText,
        requestBody: HashMap<String, Any?>,
        client: OkHttpClient,
        activity: Activity,
        dialog: DialogInterface,
        which: Int
    ) {
        val tag = input.text.toString()
        if (tag.isNotEmpty()) {
            requestBody["tag"] = tag
            val json = Gson().toJson(requestBody)
            val dataBody = json.toRequestBody("application/json".toMediaTypeOrNull())
            var result: String
            try {
                // The Buffer copy exists only to log the exact JSON; a failure here changes the
                // log, not the request.
                val buffer = Buffer()
                dataBody.writeTo(buffer)
                result = buffer.readUtf8()
            } catch (e: IOException) {
                val errorMsg = "Error reading request body: ${e.message}"
                DebugLogger.errorLog("ScreenshotHelper", errorMsg, e)

                result = "Error reading request body"
            }
            DebugLogger.debugLog("databodyfinal", result);

            val request = Request.Builder()
                .url(NudgeSessionData.globalUrl + "pages")
                .post(dataBody).addHeader("authorization", NudgeSessionData.authToken)
                .build()
            // Use CoroutineScope for managing the coroutine lifecycle
            CoroutineScope(Dispatchers.IO).launch {
                // execute blocks, hence Dispatchers.IO. A non-2xx status becomes an IOException,
                // so it shares the toast path with network errors.
                try {
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            throw IOException("Error Screenshot API Error $response")
                        }
                        val responseBody = response.body?.string()
                        responseBody?.let { DebugLogger.debugLog("OkHttp Response", it) }
                    }
                } catch (e: IOException) {
                    val errorMsg = "Screenshot API Error ${e.message}"
                    DebugLogger.errorLog("Error", errorMsg, e)
                    // Toasts need the main thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        ErrorToastAction(activity, e).execute()
                    }
                }
            }
        } else {
            // Handle empty tag input
            val errorMsg = "Page Tag be empty"
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Each view becomes name, id, size, position and props. Each NudgeSessionData.composeViews key
     * then adds an entry that uses the key as both name and id, 0 for missing numbers and empty
     * props. Two views and one compose key give three elements.
     */
    fun toViewDetailsJson(viewDetailsList: List<ViewDetails>): JsonArray {
        val gson = Gson()
        val jsonArray = JsonArray()

        viewDetailsList.forEach { viewDetails ->
            val jsonObject = JsonObject().apply {
                addProperty("name", viewDetails.name)
                addProperty("id", viewDetails.componentId.toString())
                addProperty("height", viewDetails.height)
                addProperty("width", viewDetails.width)
                addProperty("x", viewDetails.x)
                addProperty("y", viewDetails.y)
                add("props", gson.toJsonTree(viewDetails.properties))
            }
            jsonArray.add(jsonObject)
        }
        for (i in NudgeSessionData.composeViews.keys) {
            var jsObj = JsonObject().apply {
                addProperty("name", i)
                addProperty("id", i)
                addProperty("height", NudgeSessionData.composeViews[i]?.height ?: 0)
                addProperty("width", NudgeSessionData.composeViews[i]?.width ?: 0)
                addProperty("x", NudgeSessionData.composeViews[i]?.x ?: 0)
                addProperty("y", NudgeSessionData.composeViews[i]?.y ?: 0)
                add("props", gson.toJsonTree(JsonObject()))
            }
            jsonArray.add(jsObj)
        }
        return jsonArray
    }

    /**
     * Finds the cached file by name and returns quietly if the context or the file is missing. It
     * then GETs an upload URL keyed by that name on the IO dispatcher. A 2xx JSON reply gives url
     * and file; the PNG is PUT to url in the same coroutine, and addPage then runs via
     * ScreenshotRetryAction. A non-2xx reply is only logged, and any exception, including a failed
     * PUT, stops the flow before the tag dialog.
     */
    fun sendScreenshotPage(
        file: Uri?,
        imageData: Bitmap,
        viewData: List<ViewDetails>?,
        activity: Activity,
        fragmentName: String,
        props: Any?,
        screenShotWidth:Int?,
        screenShotHeight:Int?
    ) {
        DebugLogger.debugLog("getUploadUrl", "file uri ${file}");
        val filename = file?.let { uri -> NudgeSessionData.context?.let { getFileName(uri, it) } } as String?
        DebugLogger.debugLog("getUploadUrl", "filename getUploadUrl ${filename}");
        DebugLogger.debugLog("getUploadUrl", "props getUploadUrl ${props}");
        if (NudgeSessionData.context == null) {
            DebugLogger.logWithSentinel("getUploadUrl", "File name is null",SentinelCategory.Screenshot, SentinelSubCategory.UNHANDLED)
            return
        }
        val cacheDir = NudgeSessionData.context!!.cacheDir
        val generatedFile = File(cacheDir, filename as String)

        if (!generatedFile.exists()) {
            DebugLogger.debugLog("uri1", "file not found");
            return
        }
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(NudgeSessionData.globalUrl + "pages/screenshot/url?key=" + filename)
            .addHeader("authorization", NudgeSessionData.authToken)
            .build()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                client.newCall(request).execute().use { response ->
                DebugLogger.debugLog("response", response.toString());
                if (response.isSuccessful) {
                    // This filename shadows the local one; the server's name is what addPage
                    // stores as the page asset.
                    response.body!!.string().let {
                        val jsonRes = JSONObject(it)
                        val fileUploadUrl = jsonRes.getString("url")
                        val filename = jsonRes.getString("file")
                        DebugLogger.infoLog("getUploadUrl", "fileUploadUrl: $fileUploadUrl");
                        // Blocks until the PUT completes; a failure throws to the catch below.
                        uploadImage(fileUploadUrl, file);
                        DebugLogger.debugLog("getUploadUrl", "ss uploaded successfully, filename ${filename}");
                        DebugLogger.debugLog("getUploadUrl", "ss uploaded successfully, imageUri ${file.toString()}");
                        // addPage creates a dialog and an EditText, so it must run on the main
                        // thread.
                        CoroutineScope(Dispatchers.Main).launch {
                            ScreenshotRetryAction("getUploadUrl",filename , file,imageData,viewData,activity,  fragmentName,props ,screenShotWidth,screenShotHeight).execute()
                        }
                    }
                }
                }
            } catch (e: Exception) {
                DebugLogger.errorLog("uri1", "Screenshot upload failed", e);
            }
        }
    }

    fun getFileName(uri: Uri, context: Context): String? {
        var result: String? = null

        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (columnIndex != -1) {
                        result = cursor.getString(columnIndex)
                    }
                }
            } finally {
                cursor?.close()
            }
        }

        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/')
            if (cut != null && cut != -1) {
                result = result?.substring(cut + 1)
            }
        }

        return result
    }

    /**
     * Blocking PUT of the cached PNG to url, so callers must be off the main thread. A non-2xx
     * status throws IOException, which stops the caller before the page step.
     */
    private fun uploadImage(url: String, imageUri: Uri?) {
        val filename = imageUri?.let { uri -> NudgeSessionData.context?.let { getFileName(uri, it) } } as String?
        DebugLogger.debugLog("uri1", "filename upload image ${filename}");
        if (NudgeSessionData.context == null) return
        val cacheDir = NudgeSessionData.context!!.cacheDir
        val generatedFile = File(cacheDir, filename as String)

        val client = OkHttpClient()
        val mediaType = "image/png".toMediaType()
        val requestBody = generatedFile.asRequestBody(mediaType)
        val request = Request.Builder()
            .url(url)
            .put(requestBody)
            .addHeader("Content-Type", "image/png")
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Screenshot upload error ${response.code}")
            }
        }
    }

    /**
     * Used by ScreenshotRetryAction on platforms other than Flutter; passes null dimensions.
     */
    fun addPage(
        file: String,
        imageUri: Uri?,
        bitmap: Bitmap,
        viewData: List<ViewDetails>?,
        activity: Activity,
        fragmentName: String,
        props: Any?) {
        val addBitmap= bitmap;
        addPage(file, imageUri, addBitmap, viewData, activity, fragmentName, props, null, null)
    }
    /**
     * Final stage, run on the main thread: gathers app and device details, builds the page body
     * and asks for a tag. Nothing is posted here. OK hands the map to submitPage, while Cancel
     * drops it even though the image is already uploaded.
     */
    fun addPage(
        file: String,
        imageUri: Uri?,
        bitmap: Bitmap,
        viewData: List<ViewDetails>?,
        activity: Activity,
        fragmentName: String,
        props: Any?,
        screenShotWidth: Int?,
        screenShotHeight: Int?) {
        val client = OkHttpClient()
        val appInfo = AppInfo()
        try {
            val applicationInfo = NudgeSessionData.context?.let { DeviceInfo.getDeviceDetails(it) }
            val appContextInfo = NudgeSessionData.applicationContext?.applicationInfo
            var applicationName : String? = appContextInfo?.let {
                NudgeSessionData.applicationContext?.packageManager?.getApplicationLabel(it).toString()
            }
            applicationName?.let { appInfo.appName = it }
            // Missing device details turn the version into the text "null" through the safe call
            // and toString.
            appInfo.appVersion = applicationInfo?.get(DEVICE_DETAILS.APP_VERSION.value).toString();
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // Maker with model Maker Z1 gives Maker Z1, and model Z1 also gives Maker Z1, so the
            // maker is never doubled.
            val deviceName = if (!model.startsWith(manufacturer)) "$manufacturer $model" else model
            appInfo.deviceName = deviceName

            val rect = Rect()
            val window = (NudgeSessionData.context as Activity?)?.window
            val decorView = window?.decorView
            decorView?.getWindowVisibleDisplayFrame(rect)
            // Without a window the rect stays empty and this is 0.
            val statusBarHeight = rect.top // This is the height of the status bar and any notches
            DebugLogger.debugLog("Custom Rect", statusBarHeight.toString())
            val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
            val width: Int = metrics.widthPixels
            val height: Int = metrics.heightPixels
            // Width first, then height plus the top inset: 1080x2274 with rect.top 126 gives
            // 1080x2400.
            appInfo.screenSize = "${width}x${height + statusBarHeight}"

        }catch (e: PackageManager.NameNotFoundException) {
            DebugLogger.errorLog("Screenshot Error", "Package name not found: ${e.message}", e)
            e.printStackTrace()
        }

        DebugLogger.debugLog("addPages", appInfo.toString());
        DebugLogger.debugLog("addPages", "size ${screenShotHeight}x${screenShotWidth}");

        val bodyMap = HashMap<String, Any?>()

        val currentActivity = NudgeSessionData.context as Activity?
        var page_id =
            IdGenerator.generateId() + "_" + currentActivity?.javaClass?.simpleName
        var page_name = currentActivity?.javaClass?.name ?: "N/A"
        var size = appInfo.screenSize;
        // Flutter swaps in the passed dimensions, height first: height 2400 and width 1080 give
        // 2400x1080. propsMap reuses this value.
        if(NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal){
            size = "${screenShotHeight}x${screenShotWidth}";
        }
        bodyMap["page_id"] = page_id
        bodyMap["name"] = page_name
        bodyMap["size"] = size
        bodyMap["asset"] = file
        bodyMap["version"] = appInfo.appVersion
        bodyMap["created_by"] = "Nudge Mobile SDK"

        // Page props
        val propsMap = HashMap<String, Any?>()
        propsMap["appName"] = appInfo.appName
        propsMap["appVersion"] = appInfo.appVersion
        propsMap["deviceName"] = appInfo.deviceName
        propsMap["screenSize"] = size
        val nativePaperProps = Gson().toJson(appInfo)
        // Assign the propsMap to bodyMap["props"]
        bodyMap["props"] = propsMap

        // This is replaced below when props are also given.
        if (viewData != null) {
            bodyMap["cmpts"] = ScreenshotHelper.toViewDetailsJson(viewData)
        }

        DebugLogger.debugLog("addPages", "props ${props}, viewData: ${viewData}");

        // props must be an ArrayList of maps, or the cast throws. Two passed entries, three views
        // and one compose key make six elements.
        if(props != null && viewData  != null) {
            DebugLogger.debugLog("addPages", "props are ${props}");
            var listType = object : TypeToken<ArrayList<Map<String, Any>?>>() {
            }.type
            val passedProps =
                Gson().toJsonTree(props as ArrayList<Map<String, Any?>?>, listType)
                    .asJsonArray

            val cmps = ScreenshotHelper.toViewDetailsJson(viewData)

            // Passed props come first, followed by the collected components
            val mergedProps = JsonArray()
            for (element in passedProps) {
                mergedProps.add(element)
            }
            for (element in cmps) {
                mergedProps.add(element)

            }
            bodyMap["cmpts"] = mergedProps;
        }
        val fullFilePath = imageUri?.path
        val file = File(fullFilePath!!);
        DebugLogger.debugLog("uri", "file absolute location ${file.absoluteFile}");
        var filename = imageUri?.let { getFileName(imageUri, activity) }
        if (filename == null) {
            filename = "default_name.png"; // Provide a default value
        }
        DebugLogger.debugLog("uri", "filename ${filename}");
        val cacheDir = activity.cacheDir
        File(cacheDir, filename)
        // AlertDialog buttons dismiss the dialog after their callback, so one OK press sends at
        // most one request.
        val builder =  AlertDialog.Builder(activity)
        builder.setTitle("Enter Page Tag");

        val input = EditText(NudgeSessionData.context);
        builder.setView(input);

        builder.setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->  submitPage(input,  bodyMap, client, activity, dialog, which) });
        builder.setNegativeButton("Cancel",
            DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
        builder.show()
    }

    /**
     * Fields are mutable with empty defaults, so addPage fills them one by one and keeps the
     * defaults for anything it cannot read.
     */
    data class AppInfo(
        var appName: String = "",
        var appVersion: String = "",
        var deviceName: String = "",
        var screenSize: String = ""
    ) {
        override fun toString(): String =
            "appInfo(appName=$appName, appVersion=$appVersion, deviceName=$deviceName, screenSize=$screenSize)"
    }
}
