/*
 * Shows a splash screen, waits two seconds, then sends the user to Home, Login or the walkthrough
 * depending on the login state, user type and flags stored in Preference. The delayed Runnable
 * posted from onCreate makes that choice; only a user who is not logged in and has not seen the
 * walkthrough goes on to fetch slide text. That fetch runs in an inner AsyncTask and appends
 * models to the shared arrayList. If the fetch or the network check fails, a fixed set of three
 * slides is built from string resources instead. Every route starts one activity and finishes the
 * splash, so Back does not return here.
 */
package com.pritator.activity

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.core.content.ContextCompat

import com.pritator.R
import com.pritator.model.walkthrough.WalkThroughData
import com.pritator.model.walkthrough.WalkthroughModel
import com.pritator.util.Constants
import com.pritator.util.NetworkUtils
import com.pritator.util.Preference
import com.pritator.webservice.WSConstants
import com.pritator.webservice.WSUtils

import java.util.ArrayList

class SplashActivity : BaseActivity() {

    /**
     * Kept so onDestroy can remove the pending runnable from the same Handler that posted it.
     */
    private var handler: Handler? = null
    private var walkThroughData: ArrayList<WalkThroughData>? = null
    /**
     * Runs once, two seconds after onCreate, and chooses the next screen from the stored flags.
     */
    private val runnable = Runnable {
        if (Preference.getInstance().isUserLogdIn()) {
            // When no user type is stored, the default makes the user count as a follower.
            when (Preference.getInstance().get(Preference.PREFERENCE_USER_TYPE, WSConstants.WS_PARAM_FOLLWER)) {
                WSConstants.WS_PARAM_FOLLWER -> {
                    // A logged-in follower reaches Home only once the profile is completed; until
                    // then Login is shown again.
                    if (!Preference.getInstance().isProfileCompleted()) {
                        startActivity(
                            Intent(
                                this@SplashActivity,
                                LoginActivity::class.java
                            )
                        )
                        finish()
                    } else {
                        startActivity(
                            Intent(
                                this@SplashActivity,
                                HomeActivity::class.java
                            )
                        )
                        finish()
                    }

                }

                WSConstants.WS_PARAM_MEMBER -> {
                    // A logged-in member reaches Home only once a first post has been added; until
                    // then Login is shown.
                    if (!Preference.getInstance().isFirstPostAdded()) {
                        startActivity(
                            Intent(
                                this@SplashActivity,
                                LoginActivity::class.java
                            )
                        )
                        finish()
                    } else {
                        startActivity(
                            Intent(
                                this@SplashActivity,
                                HomeActivity::class.java
                            )
                        )
                        finish()
                    }
                }
            }
        } else {
            // Once the tour has been finished in WalkThroughActivity, later launches skip the
            // slides and go straight to Login.
            if (Preference.getInstance().isAppWalkThroughSeen()) {
                val intent = Intent(this@SplashActivity, LoginActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                // First launch without a login: fetch the slide text from the server, or fall back
                // to built-in slides.
                callAsyncGetData()
            }
        }
    }
    /**
     * Slide models shared by setDummyModel and the background task; it is created in
     * initializeComponents, which must run before either of them appends to it.
     */
    private var arrayList: ArrayList<WalkthroughModel>? = null
    /**
     * Holds the last fetch task so callAsyncGetData can avoid starting a second one while the
     * first is still running.
     */
    private var asyncGetWalkthroughContent: AsyncGetWalkthroughContent? = null

    override fun defineLayoutResource(): Int {
        return R.layout.activity_splash
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before executeHandler, so a duplicate instance never schedules the navigation
        // runnable.
        if (isDuplicateInstance()) return
        executeHandler()
    }

    private fun executeHandler() {
        handler = Handler()
        // The 2000 ms delay is the time the splash stays on screen before the runnable routes the
        // user.
        handler!!.postDelayed(runnable, 2000)
    }

    override fun initializeComponents() {
        arrayList = ArrayList()

    }

    /**
     * A launcher intent (ACTION_MAIN with CATEGORY_LAUNCHER) on an activity that is not the root
     * of its task means the app's task already exists, so this extra splash finishes and the
     * existing stack is shown instead.
     */
    private fun isDuplicateInstance(): Boolean {
        if (!isTaskRoot()
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && Intent.ACTION_MAIN == intent.action
        ) {
            finish()
            return true
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        if (handler != null) {
            // Stops the runnable from firing after the activity is gone, for example when it is
            // closed during the two-second wait.
            handler!!.removeCallbacks(runnable)
            finish()
        }
    }

    private fun callAsyncGetData() {
        // Offline goes straight to the built-in slides without starting a task.
        if (NetworkUtils.isOnline(this, true, true, true)) {
            if (asyncGetWalkthroughContent != null) {

                // A task that is pending or running is left alone, so two fetches never append to
                // arrayList at once; a finished task is replaced by a new one.
                if (asyncGetWalkthroughContent!!.status != AsyncTask.Status.FINISHED) {
                    return
                }
            }
            asyncGetWalkthroughContent = AsyncGetWalkthroughContent()
            asyncGetWalkthroughContent!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            setDummyModel()
        }

    }


    /**
     * Uses the server slides only when the status is success and at least one model was built; for
     * example, a success status with an empty data list still falls back to setDummyModel.
     */
    private fun setData(arrayList: ArrayList<WalkthroughModel>?, status: Int) {
        if (status == WSConstants.WS_STATUS_SUCCESS && arrayList != null && arrayList.size > 0) {
            launchWalkthroughActivity(arrayList)
        } else {
            setDummyModel()
        }
    }

    /**
     * Builds three fixed slides from string resources, with the line hidden and no line image,
     * appends them in order and opens the walkthrough.
     */
    private fun setDummyModel() {
        val walkThroughModel1 = WalkthroughModel()
        val title1 = getString(R.string.lbl_parturient_nullam)
        val subTitle1 = getString(R.string.parturient_nullam_short_description)
        val description1 = getString(R.string.parturient_nullam_full_description)
        val img1 = R.drawable.ic_walkthrough3_new

        setWalkthroughDetail(
            walkThroughModel1,
            title1,
            subTitle1,
            description1,
            0,
            0,
            img1,
            ContextCompat.getColor(this, R.color.colorBlack),
            0,
            ContextCompat.getColor(this, R.color.colorBlack),
            View.GONE,
            0
        )


        /*SECOND SLIDE*/
        val walkThroughModel = WalkthroughModel()
        val title = getString(R.string.lbl_est_montes)
        val subTitle = getString(R.string.lbl_est_montes_short_description)
        val description = getString(R.string.lbl_est_montes_full_description)
        val img = R.drawable.ic_walkthrough3_new

        setWalkthroughDetail(
            walkThroughModel,
            title,
            subTitle,
            description,
            0,
            0,
            img,
            ContextCompat.getColor(this, R.color.colorBlack),
            0,
            ContextCompat.getColor(this, R.color.colorBlack),
            View.GONE,
            0
        )

        val walkThroughModel2 = WalkthroughModel()
        val title2 = getString(R.string.lbl_parturient_nullam3)
        val subTitle2 = getString(R.string.parturient_nullam_short_description3)
        val description2 = getString(R.string.parturient_nullam_full_description3)
        val img2 = R.drawable.ic_walkthrough3_new

        setWalkthroughDetail(
            walkThroughModel2,
            title2,
            subTitle2,
            description2,
            0,
            0,
            img2,
            ContextCompat.getColor(this, R.color.colorBlack),
            0,
            ContextCompat.getColor(this, R.color.colorBlack),
            View.GONE,
            0
        )

        // Order here is the page order in the walkthrough: this model is page 0.
        arrayList!!.add(walkThroughModel1)
        arrayList!!.add(walkThroughModel)
        arrayList!!.add(walkThroughModel2)

        launchWalkthroughActivity(arrayList)
    }

    /**
     * Copies each argument into the model field that matches its position; lineVisible is a View
     * visibility constant that WalkThroughActivity passes on to the slide.
     */
    private fun setWalkthroughDetail(
        walkthroughModel: WalkthroughModel,
        title: String,
        sub_title: String,
        description: String,
        image: Int,
        logoImage: Int,
        bgColor: Int,
        linebgColor: Int,
        skipColor: Int,
        textColor: Int,
        lineVisible: Int,
        lineImage: Int
    ) {
        walkthroughModel.title = (title)
        walkthroughModel.shortDesc = (sub_title)
        walkthroughModel.description = (description)
        walkthroughModel.image = (image)
        walkthroughModel.logoImage = (logoImage)
        walkthroughModel.bgColor = (bgColor)
        walkthroughModel.linebgColor = (linebgColor)
        walkthroughModel.skipColor = (skipColor)
        walkthroughModel.textColor = (textColor)
        walkthroughModel.lineVisible = (lineVisible)
        walkthroughModel.lineImage = (lineImage)
    }

    private fun launchWalkthroughActivity(arrayList: ArrayList<WalkthroughModel>?) {
        val intent = Intent(this, WalkThroughActivity::class.java)
        // The list travels as a Serializable extra; WalkThroughActivity reads it back under the
        // same key.
        intent.putExtra(Constants.BUNDLE_KEY_WALKTHROUGH_ARRAYLIST, arrayList)
        startActivity(intent)
        finish()
    }

    private inner class AsyncGetWalkthroughContent : AsyncTask<Void, Void, Void>() {

        /**
         * Server status read in doInBackground and passed to setData in onPostExecute; it stays 0
         * unless a successful HTTP response sets it from the body's settings.
         */
        private var status: Int = 0

        override fun doInBackground(vararg params: Void): Void? {
            try {
                // execute() is a blocking call, which is why this runs in doInBackground rather
                // than on the main thread.
                val wsCall = WSUtils.getCmsClient()!!.getWalkThroughContent()
                val response = wsCall.execute()

                if (response.isSuccessful) {
                    status = response.body()!!.settings.status
                    val walkThroughData = response.body()!!.data
                    if (status == WSConstants.WS_STATUS_SUCCESS) {
                        this@SplashActivity.walkThroughData = walkThroughData as ArrayList<WalkThroughData>
                        // Only indices 0, 1 and 2 match a branch, so a response with four entries
                        // still yields three slides and one with two entries yields two.
                        for (i in walkThroughData.indices) {
                            val title = walkThroughData[i].title
                            val sub_title = walkThroughData[i].sub_title
                            val description = walkThroughData[i].description


                            when (i) {
                                // The first two entries get a visible line, each with its own line
                                // drawable.
                                0 -> {
                                    val walkThroughModel = WalkthroughModel()
                                    val img = R.drawable.ic_walkthrough1_new

                                    setWalkthroughDetail(
                                        walkThroughModel,
                                        title,
                                        sub_title,
                                        description,
                                        0,
                                        0,
                                        img,
                                        ContextCompat.getColor(
                                            this@SplashActivity,
                                            R.color.colorBgBlue
                                        ),
                                        ContextCompat.getColor(
                                            this@SplashActivity,
                                            R.color.colorBlack
                                        ),
                                        ContextCompat.getColor(
                                            this@SplashActivity,
                                            R.color.colorBlack
                                        ),
                                        View.VISIBLE,
                                        R.drawable.ic_line_walkthrough1
                                    )

                                    arrayList!!.add(walkThroughModel)

                                }
                                1 -> {
                                    val walkThroughModel = WalkthroughModel()
                                    val img = R.drawable.ic_walkthrough2_new

                                    setWalkthroughDetail(
                                        walkThroughModel,
                                        title,
                                        sub_title,
                                        description,
                                        0,
                                        0,
                                        img,
                                        ContextCompat.getColor(
                                            this@SplashActivity,
                                            R.color.colorBgBlue
                                        ),
                                        ContextCompat.getColor(
                                            this@SplashActivity,
                                            R.color.colorBlack
                                        ),
                                        ContextCompat.getColor(
                                            this@SplashActivity,
                                            R.color.colorBlack
                                        ),
                                        View.VISIBLE,
                                        R.drawable.ic_line_walkthrough2
                                    )

                                    arrayList!!.add(walkThroughModel)

                                }

                                // The third entry hides the line and has no line image, like the
                                // built-in slides.
                                2 -> {
                                    val walkThroughModel = WalkthroughModel()
                                    val img = R.drawable.ic_walkthrough3_new

                                    setWalkthroughDetail(
                                        walkThroughModel,
                                        title,
                                        sub_title,
                                        description,
                                        0,
                                        0,
                                        img,
                                        ContextCompat.getColor(
                                            this@SplashActivity,
                                            R.color.colorBlack
                                        ),
                                        0,
                                        ContextCompat.getColor(
                                            this@SplashActivity,
                                            R.color.colorBlack
                                        ),
                                        View.GONE,
                                        0
                                    )

                                    arrayList!!.add(walkThroughModel)

                                }
                            }
                        }
                    } else if (response.code() == WSConstants.LOGOUT_RESPONSE_CODE) {
                        logout()
                    }
                }

            } catch (e: Exception) {
                // After an exception, onPostExecute still runs, so setData sees whatever status
                // and list were reached and falls back to the built-in slides if they do not
                // qualify.
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Runs on the main thread once the fetch ends, so the next activity is started from
            // there.
            setData(arrayList, status)
        }
    }
}
