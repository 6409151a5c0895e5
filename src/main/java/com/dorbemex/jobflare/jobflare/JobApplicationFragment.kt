/*
 * Shows the user's job application as a profile card, sends each section to EditApplication for
 * changes, and handles one resume file: upload, preview and delete. Arguments packed by
 * newInstance set inbox mode and the job id in onCreate. onCreateView builds the layout, and both
 * it and onResume fill the fields from Utility.userApplication. Resume upload runs in order:
 * uploadResume, then the permission result with code 44, then the picker result with code 111,
 * then JobsUtility.uploadResume. The hasResume and fileExtension fields, set by setupResumeUpload
 * and by a finished upload, feed the walkthrough check and previews. A child
 * ApplicationWalkthrough fills walkthrough_container while the application is incomplete, and
 * closeWalkthrough hands control back to the host through JobApplicationListener.
 */
package com.dorbemex.jobflare.jobflare

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.bugsnag.android.Bugsnag
import com.github.ybq.android.spinkit.SpinKitView
import com.mixpanel.android.mpmetrics.MixpanelAPI
import io.paperdb.Paper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * The fragment also serves as the walkthrough child's listener, so the child's close and
 * navigation requests come back through closeWalkthrough and getNav.
 */
@Suppress("DEPRECATION")
class JobApplicationFragment : Fragment(),
    ApplicationWalkthrough.AppWalkthroughListener {
    private lateinit var saveButton: Button
    /**
     * In inbox mode the card is shown inside an apply flow. The scroll area is shortened there,
     * settings and header are hidden, and closing the walkthrough goes to showApplyDisplay instead
     * of refreshApp.
     */
    private var inInbox = false
    /**
     * The host activity, cast in onCreate; every navigation out of this fragment goes through it.
     */
    private lateinit var callback: JobApplicationListener
    private lateinit var mixpanel: MixpanelAPI
    /**
     * Stays -1 only while arguments are absent. When arguments exist without a jobID key, getInt
     * returns 0.
     */
    private var jobID = -1
    /**
     * Written by the setupResumeUpload callback, which runs asynchronously. showOrHideWalkthrough
     * reads whatever value the latest callback left here.
     */
    private var hasResume = false
    /**
     * Passed unchanged to showApplyDisplay when the walkthrough closes in inbox mode.
     */
    private var company: String? = null
    /**
     * Lowercase extension of the stored resume, such as "pdf", handed to previewResume. It stays
     * "" until a name with a dot is seen.
     */
    private var fileExtension: String = ""

    /**
     * Mixpanel and Paper are set up here, before any view exists. The tracking and Paper.book()
     * calls in later callbacks depend on both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mixpanel = MixpanelAPI.getInstance(activity, Utility.mixpanelToken)
        // Throws ClassCastException if the host activity does not implement
        // JobApplicationListener, so every host must implement it.
        callback = activity as JobApplicationListener
        val args = arguments
        if (args != null) {
            inInbox = args.getBoolean("inInbox", false)
            jobID = args.getInt("jobID")
        }
        mixpanel.track("View Job Application")
        Paper.init(context)
    }

    /**
     * Re-reads Utility.userApplication on every resume, for example when the activity started by
     * editSection returns. The walkthrough decision is made only while its container is hidden, so
     * an open walkthrough is left in place.
     */
    override fun onResume() {
        super.onResume()
        if (view != null) {
            setTextValues(requireView(), Utility.userApplication)
            val walkthrough =
                view?.findViewById<ConstraintLayout?>(R.id.walkthrough_container)
            if (walkthrough != null && walkthrough.getVisibility() == View.GONE) {
                showOrHideWalkthrough(Utility.userApplication)
            }
        }
    }

    /**
     * Builds the layout for one of two modes. Inbox mode shows the close button and sizes the
     * scroll area. Standalone mode shows the settings button and hides close.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.job_application,
            container, false
        )
        val scrollView = rootView.findViewById<ScrollView>(R.id.scroll_view)
        val metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        val displayHeight = metrics.heightPixels
        val layoutParamsForScroll = scrollView.layoutParams
        val gradient = rootView.findViewById<View?>(R.id.gradient_view)
        val header = rootView.findViewById<TextView?>(R.id.app_heading)
        val settings = rootView.findViewById<ImageView>(R.id.settings_button)
        if (inInbox) {
            // In inbox mode the scroll area takes 72% of the display height. A 2000 px tall
            // display gives (2000 * 0.72).toInt() = 1440 px.
            layoutParamsForScroll.height = (displayHeight.toDouble() * 0.72).toInt()
            gradient?.setVisibility(View.GONE)
            header?.setVisibility(View.GONE)
            settings.setVisibility(View.GONE)
        } else {
            settings.setOnClickListener {
                callback.goToSettings()
            }
        }
        // The params object is written back and a layout requested so the new height applies. In
        // standalone mode the params go back unchanged.
        scrollView.setLayoutParams(layoutParamsForScroll)
        scrollView.requestLayout()
        // Starts the asynchronous resume check. Its callback later fills the resume row and sets
        // hasResume.
        setupResumeUpload(rootView)
        val close = rootView.findViewById<ImageView>(R.id.job_app_close)
        setTextValues(rootView, Utility.userApplication)
        saveButton = rootView.findViewById<Button>(R.id.job_app_save)
        if (!inInbox) {
            close.setVisibility(View.GONE)
            saveButton.setVisibility(View.INVISIBLE)
        } else {
            saveButton.setText(R.string.save_apply)
        }
        // Whatever the mode, the save button ends invisible. In inbox mode it still gets the
        // save_apply text.
        saveButton.setVisibility(View.INVISIBLE)
        close.setOnClickListener {
            callback.closeApp(false)
        }
        return rootView
    }

    /**
     * Fills every section from app, which may be null. Each section that is empty shows a plus
     * button; a filled one shows a pencil. All five edit buttons get their listeners again on each
     * call.
     */
    private fun setTextValues(rootView: View, app: JobApplication?) {
        // When both names are missing this formats to a single space. The check below looks for
        // exactly that value.
        val nameInDB: String = String.format("%s %s", app?.firstName ?: "", app?.lastName ?: "")
        val userName = rootView.findViewById<TextView>(R.id.name_value)
        val email = rootView.findViewById<TextView>(R.id.email_value)
        val phone = rootView.findViewById<TextView>(R.id.phone_text)
        val job1 = rootView.findViewById<ConstraintLayout>(R.id.job_1_view)
        val job2 = rootView.findViewById<ConstraintLayout>(R.id.job_2_view)
        val jobTitle1 = rootView.findViewById<TextView>(R.id.job_1_text)
        val jobTitle2 = rootView.findViewById<TextView>(R.id.job_2_text)
        val jobDates1 = rootView.findViewById<TextView>(R.id.job_dates_1)
        val jobDates2 = rootView.findViewById<TextView>(R.id.job_dates_2)
        val experienceButton = rootView.findViewById<ImageView>(R.id.experience_button)
        val education = rootView.findViewById<TextView>(R.id.education_text)
        val educationButton = rootView.findViewById<ImageView>(R.id.education_button)
        val liText = rootView.findViewById<TextView>(R.id.linkedin_text)
        val websiteText = rootView.findViewById<TextView>(R.id.website_text)
        val liIcon = rootView.findViewById<ImageView>(R.id.li_icon)
        val websiteIcon = rootView.findViewById<ImageView>(R.id.website_icon)
        val linksButton = rootView.findViewById<ImageView>(R.id.links_button)
        val skills = rootView.findViewById<TextView>(R.id.skills_text)
        val skillsButton = rootView.findViewById<ImageView>(R.id.skills_button)
        val emailIcon = rootView.findViewById<ImageView>(R.id.email_icon)
        val phoneIcon = rootView.findViewById<ImageView>(R.id.phone_icon)
        val personalButton = rootView.findViewById<ImageView>(R.id.personal_button)
        userName.setText(nameInDB)
        val profile = Utility.myUser?.userProfile
        // Fall back to the profile name when the application has no name
        if (userName.getText() == " ") {
            val realName = profile?.name ?: ""
            val realLast = profile?.lastName ?: ""
            userName.setText(String.format("%s %s", realName, realLast))
        }
        // With no contact email on the application, the profile email is shown and the visibility
        // of the email row is not changed.
        if (app?.contactEmail == null || app?.contactEmail == "") {
            email.setText(profile?.email)
        } else {
            email.setVisibility(View.VISIBLE)
            emailIcon.setVisibility(View.VISIBLE)
            email.setText(app?.contactEmail)
        }
        // The phone row and its icon are hidden unless the application has a non-empty mobile
        // number.
        if (app?.mobileNumber != null && app?.mobileNumber != "") {
            phone.setVisibility(View.VISIBLE)
            phoneIcon.setVisibility(View.VISIBLE)
            phone.setText(app?.mobileNumber)
        } else {
            phone.setVisibility(View.GONE)
            phoneIcon.setVisibility(View.GONE)
        }
        phone.setText(app?.mobileNumber)
        // Job 1 counts as present when either its title or its company is set. Only job 1 drives
        // the experience button's plus or pencil icon.
        if (TextUtils.isEmpty(app?.jobTitle1) && TextUtils.isEmpty(app?.companyName1)) {
            job1.setVisibility(View.GONE)
            experienceButton.setImageResource(R.drawable.plus)
        } else {
            experienceButton.setImageResource(R.drawable.pencil)
            job1.setVisibility(View.VISIBLE)
            // A missing half prints as "null". For example, title "Designer" with no company shows
            // "Designer - null".
            jobTitle1.setText(String.format("%s - %s", app?.jobTitle1, app?.companyName1))
            val startDate = convertDate(app?.startDate1)
            val endDate = convertDate(app?.endDate1)
            // Each date goes through convertDate, so "2019-03-15" to "" shows as "Mar 2019 - ".
            jobDates1.setText(String.format("%s - %s", startDate, endDate))
        }
        if (TextUtils.isEmpty(app?.jobTitle2) && TextUtils.isEmpty(app?.companyName2)) {
            job2.setVisibility(View.GONE)
        } else {
            job2.setVisibility(View.VISIBLE)
            jobTitle2.setText(String.format("%s - %s", app?.jobTitle2, app?.companyName2))
            val startDate = convertDate(app?.startDate2)
            val endDate = convertDate(app?.endDate2)
            jobDates2.setText(String.format("%s - %s", startDate, endDate))
        }
        // Level 0 and null both mean no education. Any other value must be a valid index into the
        // education_levels array, or the lookup below throws.
        if (app?.educationLevel == null || app?.educationLevel == 0) {
            education.setVisibility(View.GONE)
            educationButton.setImageResource(R.drawable.plus)
        } else {
            education.setVisibility(View.VISIBLE)
            educationButton.setImageResource(R.drawable.pencil)
            val educationLevels = resources.getStringArray(R.array.education_levels)
            val eduArrayLoc = app?.educationLevel ?: 0
            val eduDegree = educationLevels[eduArrayLoc]
            education.setText(eduDegree)
        }
        // The links button turns to a pencil when a LinkedIn value is present. It is set to plus
        // further down only when both links are empty.
        if (app?.linkedIn == null || app?.linkedIn == "") {
            liIcon.setVisibility(View.GONE)
            liText.setVisibility(View.GONE)
        } else {
            liIcon.setVisibility(View.VISIBLE)
            liText.setVisibility(View.VISIBLE)
            liText.setText(app?.linkedIn)
            linksButton.setImageResource(R.drawable.pencil)
        }
        if (app?.personalSite == null || app?.personalSite == "") {
            websiteIcon.setVisibility(View.GONE)
            websiteText.setVisibility(View.GONE)
        } else {
            websiteIcon.setVisibility(View.VISIBLE)
            websiteText.setVisibility(View.VISIBLE)
            websiteText.setText(app?.personalSite)
        }
        if ((app?.personalSite == null || app?.personalSite == "")
            && (app?.linkedIn == null || app?.linkedIn == "")
        ) {
            linksButton.setImageResource(R.drawable.plus)
        }
        if (TextUtils.isEmpty(app?.skills)) {
            skillsButton.setImageResource(R.drawable.plus)
            skills.setVisibility(View.GONE)
        } else {
            skillsButton.setImageResource(R.drawable.pencil)
            skills.setVisibility(View.VISIBLE)
            // Splits on commas and rejoins with a comma and a space, so "java,kotlin" shows as
            // "java, kotlin".
            skills.setText(app?.skills?.split(",")?.joinToString(", "))
        }
        personalButton.setOnClickListener { editSection(SectionToEdit.Personal) }
        experienceButton.setOnClickListener { editSection(SectionToEdit.Experience) }
        educationButton.setOnClickListener { editSection(SectionToEdit.Education) }
        linksButton.setOnClickListener { editSection(SectionToEdit.Links) }
        skillsButton.setOnClickListener { editSection(SectionToEdit.Skills) }
    }

    /**
     * Shows the container, then either puts an ApplicationWalkthrough into it or hides it again.
     * The condition reads as: app is null, or the email is empty, or the skills are empty, or
     * (there is no resume and job title 1 is empty), because && binds tighter than ||.
     */
    private fun showOrHideWalkthrough(app: JobApplication?) {
        val walkthroughContainer =
            view?.findViewById<ConstraintLayout?>(R.id.walkthrough_container)
        walkthroughContainer?.setVisibility(View.VISIBLE)
        if (app == null || app.contactEmail == null || app.contactEmail == "" || app.skills == null || app.skills == "" || !hasResume && (app.jobTitle1 == null || app.jobTitle1 == "")
        ) {
            println("Showing walkthrough")
            val walkthrough = ApplicationWalkthrough.newInstance(inInbox, jobID)
            // Each call replaces the container's child and adds a back stack entry.
            // closeWalkthrough later removes the child directly.
            childFragmentManager.beginTransaction()
                .replace(R.id.walkthrough_container, walkthrough)
                .addToBackStack(null)
                .commit()
        } else {
            println("Hiding walkthrough")
            walkthroughContainer?.setVisibility(View.GONE)
        }
    }

    /**
     * Opens EditApplication with the chosen section as an extra. The card is refilled by onResume
     * when the user returns.
     */
    private fun editSection(sectionToEdit: SectionToEdit?) {
        startActivity(
            Intent(context, EditApplication::class.java)
                .putExtra("sectionToEdit", sectionToEdit)
        )
    }

    /**
     * Asks JobsUtility whether a resume is stored, but only for a user with a token and while the
     * fragment is attached. The callback sets up one of two states for the resume row. With a
     * resume, the row opens a preview and the button asks before deleting. Without one, both start
     * an upload.
     */
    private fun setupResumeUpload(rootView: View) {
        val uploadButton = rootView.findViewById<ImageView>(R.id.resume_upload)
        val uploadText = rootView.findViewById<TextView>(R.id.resume_text)
        val uploadIcon = rootView.findViewById<ImageView>(R.id.resume_icon)
        val uploadLayout = rootView.findViewById<ConstraintLayout>(R.id.resume_layout)
        val user = Utility.myUser
        if (user != null && user.token != null && context != null) {
            JobsUtility.hasResume(requireContext()) { hasResume, resumeName ->
                if (hasResume) {
                    uploadIcon.setVisibility(View.VISIBLE)
                    uploadText.setVisibility(View.VISIBLE)
                    this@JobApplicationFragment.hasResume = true
                    uploadButton.setImageResource(R.drawable.top_cross)
                    // For a name such as "my.cv.PDF" the last part after splitting on dots gives
                    // fileExtension "pdf". A name with no dot splits into one part and leaves
                    // fileExtension unchanged.
                    if (resumeName != "") {
                        uploadText.setText(resumeName)
                        val nameWithType = resumeName.split(".").toTypedArray()
                        if (nameWithType.size > 1) {
                            fileExtension = nameWithType[nameWithType.size - 1].lowercase(
                                Locale.getDefault()
                            )
                        }
                    } else {
                        uploadText.setText(R.string.resume_attached)
                    }
                    uploadIcon.setImageResource(R.drawable.resume)
                    uploadLayout.setOnClickListener { previewResume(fileExtension) }
                    uploadButton.setOnClickListener {
                        AlertDialog.Builder(context)
                            .setTitle("Are you sure you want to delete your resume?")
                            .setPositiveButton("Delete Resume") { dialog, which ->
                                JobsUtility.deleteResume { deleted ->
                                    if (deleted) {
                                        Paper.book().write("hasResume", false)
                                        uploadText.setVisibility(View.GONE)
                                        uploadIcon.setVisibility(View.GONE)
                                        uploadButton.setImageResource(R.drawable.plus)
                                        uploadLayout.setOnClickListener { uploadResume() }
                                        uploadButton.setOnClickListener { uploadResume() }
                                        mixpanel.track("Delete Resume")
                                    }
                                }
                            }
                            .setNegativeButton("Cancel") { dialog, which -> }
                            .show()
                    }
                } else {
                    // Without a resume both the row and the button start uploadResume.
                    this@JobApplicationFragment.hasResume = false
                    uploadIcon.setVisibility(View.GONE)
                    uploadText.setVisibility(View.GONE)
                    uploadLayout.setOnClickListener { uploadResume() }
                    uploadButton.setOnClickListener { uploadResume() }
                }
                // Inside this lambda this is the fragment, so the field just set is what goes to
                // the Mixpanel people profile.
                val people: JSONObject = JSONObject().put("Has Resume", this.hasResume)
                mixpanel.people.set(people)
            }
        }
    }

    /**
     * The first step of the upload chain: storage permissions are requested with code 44. It does
     * nothing while the walkthrough container is visible or the view is gone.
     */
    fun uploadResume() {
        val walkthroughContainer =
            view?.findViewById<ConstraintLayout?>(R.id.walkthrough_container)
        if (walkthroughContainer != null && walkthroughContainer.getVisibility() == View.GONE) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), 44
            )
        }
    }

    /**
     * Only the first result, for READ_EXTERNAL_STORAGE, is checked. Any other request code, or a
     * denial, shows the storage toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 44 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Opens a system chooser for any openable file type. The type check happens after
            // selection, in onActivityResult under code 111.
            val getFileIntent = Intent()
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setAction(Intent.ACTION_GET_CONTENT)
            val choose = Intent.createChooser(getFileIntent, "Select a file")
            startActivityForResult(choose, 111)
            mixpanel.track("Select Resume to Upload")
        } else {
            Toast.makeText(
                context,
                "Please give JobFlare storage permissions in order to store your resume.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Handles the picked file only for code 111 with RESULT_OK, data present, and the fragment
     * still attached with a view. The spinner shows and the upload controls stay disabled until a
     * branch below restores them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intentData: Intent?) {
        super.onActivityResult(requestCode, resultCode, intentData)
        val rootView = view
        if (requestCode == 111 && resultCode == Activity.RESULT_OK && intentData != null && context != null && rootView != null) {
            val extension: String
            val spin = rootView.findViewById<com.github.ybq.android.spinkit.SpinKitView>(
                R.id.spin_kit
            )
            spin.setVisibility(View.VISIBLE)
            spin.bringToFront()
            var fileUpload = rootView.findViewById<ConstraintLayout>(R.id.resume_layout)
            var uploadButton = rootView.findViewById<ImageView>(R.id.resume_upload)
            uploadButton.setEnabled(false)
            uploadButton.setVisibility(View.INVISIBLE)
            fileUpload.setEnabled(false)
            val progressBar = rootView.findViewById<ProgressBar>(R.id.resume_progress)
            println("Selected file! " + intentData.data)
            // A successful GET_CONTENT result is expected to carry a URI here; a missing one
            // throws.
            val path = intentData.data!!
            var fileName: String? = ""
            val contentResolver = activity?.contentResolver
            if (contentResolver != null) {
                // Prefers the provider's display name. When no content resolver or no cursor is
                // available, the URI path is used instead.
                val cursor = contentResolver.query(path, null, null, null, null)
                if (cursor == null) {
                    fileName = path.path
                } else {
                    cursor.moveToFirst()
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    fileName = cursor.getString(nameIndex)
                    cursor.close()
                }
            } else {
                fileName = path.path
            }
            // Takes everything after the last dot. "cv.final.PDF" gives "PDF", which is accepted.
            // "resume" has no dot, so lastDot is -1 and the whole name "resume" becomes the
            // extension, which is rejected.
            val lastDot = fileName!!.lastIndexOf(".")
            extension = fileName.substring(lastDot + 1)
            println("Name $fileName Type $extension URL $path")
            // Only all-lowercase or all-uppercase forms match, so "Pdf" is rejected.
            val accepts = arrayOf("pdf", "doc", "docx", "PDF", "DOC", "DOCX")
            if (accepts.contains(extension)) {
                val readPermission = ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                val writePermission = ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                println("Permissions: $readPermission $writePermission")
                // The upload needs both storage permissions. Checks that return anything but
                // DENIED pass.
                if (readPermission != PackageManager.PERMISSION_DENIED && writePermission != PackageManager.PERMISSION_DENIED) {
                    println("Authority: " + path.authority)
                    // FileChooser converts the content URI into a filesystem path. When no path
                    // comes back, the upload is abandoned and the error branch below runs.
                    val filePath = path.let {
                        FileChooser.getPath(
                            requireContext(),
                            it
                        )
                    }
                    val targetFile: File?
                    if (filePath != null) {
                        targetFile = File(filePath)
                    } else {
                        targetFile = null
                    }
                    println("Upload attempt $targetFile")
                    if (targetFile != null) {
                        progressBar?.visibility = View.VISIBLE
                        // The upload reports progress on progressBar. Its callback runs after the
                        // upload ends, so the view may be gone by then.
                        JobsUtility.uploadResume(
                            targetFile,
                            progressBar,
                            callback.getNav()
                        ) { uploadSucceeded ->
                            spin.visibility = View.GONE
                            progressBar?.visibility = View.GONE
                            if (uploadSucceeded) {
                                // The stored flag is written before the view check, so it is saved
                                // even when the screen has been left.
                                Paper.book()
                                    .write("hasResume", true)
                                // Views are looked up again from the current view; a screen left
                                // meanwhile reads the stored resume afresh when it comes back.
                                if (view == null) return@uploadResume
                                fileUpload = requireView()
                                    .findViewById<ConstraintLayout>(R.id.resume_layout)
                                fileUpload?.isEnabled = true
                                val uploadText = requireView()
                                    .findViewById<TextView>(R.id.resume_text)
                                val uploadIcon = requireView()
                                    .findViewById<ImageView>(R.id.resume_icon)
                                uploadButton = requireView()
                                    .findViewById<ImageView>(R.id.resume_upload)
                                uploadButton.isEnabled = true
                                uploadText.text = fileName
                                uploadText.visibility = View.VISIBLE
                                uploadIcon.visibility = View.VISIBLE
                                uploadButton.setImageResource(R.drawable.top_cross)
                                uploadButton.visibility = View.VISIBLE
                                uploadIcon.setImageResource(R.drawable.resume)
                                fileUpload?.setOnClickListener { previewResume(extension.lowercase(Locale.getDefault())) }
                                uploadButton.setOnClickListener {
                                    AlertDialog.Builder(context)
                                        .setTitle("Are you sure you want to delete your resume?")
                                        .setPositiveButton("Delete Resume") { dialog, which ->
                                            JobsUtility.deleteResume { deleted ->
                                                if (deleted) {
                                                    Paper.book()
                                                        .write("hasResume", false)
                                                    uploadText.visibility = View.GONE
                                                    uploadIcon.visibility = View.GONE
                                                    uploadButton.setImageResource(R.drawable.plus)
                                                    fileUpload?.setOnClickListener { uploadResume() }
                                                    uploadButton.setOnClickListener { uploadResume() }
                                                    mixpanel.track("Delete Resume")
                                                }
                                            }
                                        }
                                        .setNegativeButton("Cancel") { dialog, which -> }
                                        .show()
                                }
                                // Later previews of this upload use its extension, lowercased
                                // as the preview's types are.
                                fileExtension = extension.lowercase(Locale.getDefault())
                                val properties: JSONObject = JSONObject().put("Screen", "Player Card")
                                mixpanel.track("Resume Uploaded", properties)
                            } else if (context != null) {
                                fileUpload?.isEnabled = true
                                uploadButton.visibility = View.VISIBLE
                                uploadButton.isEnabled = true
                                Toast.makeText(
                                    context,
                                    "There was an error uploading your resume. Please try again.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } else {
                        fileUpload?.isEnabled = true
                        uploadButton.visibility = View.VISIBLE
                        uploadButton.isEnabled = true
                        spin.visibility = View.GONE
                        Toast.makeText(
                            context,
                            "There was an error uploading your resume. Please try again.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    spin.visibility = View.GONE
                    fileUpload?.isEnabled = true
                    uploadButton.visibility = View.VISIBLE
                    uploadButton.isEnabled = true
                    Toast.makeText(
                        context,
                        "Please give JobFlare storage permissions in order to store your resume.",
                        Toast.LENGTH_LONG
                    ).show()
                    // This request goes through the activity with code 0, so its result reaches
                    // the activity and not this fragment's handler for code 44.
                    ActivityCompat.requestPermissions(
                        requireActivity(),
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ), 0
                    )
                }
            } else {
                spin.visibility = View.GONE
                fileUpload?.isEnabled = true
                uploadButton.visibility = View.VISIBLE
                uploadButton.isEnabled = true

                // The rejected extension is sent with the event exactly as parsed, including its
                // case.
                val properties: JSONObject = JSONObject().put("File type", extension)
                mixpanel.track("Attempt to Upload Non-PDF Resume", properties)

                Toast.makeText(
                    context,
                    "Please upload your resume as a PDF, DOC, or DOCX file.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Fetches the stored resume with the given type and opens it in an outside viewer. The spinner
     * stays up until getResume calls back. A null result opens nothing.
     */
    fun previewResume(fileType: String) {
        val spin: SpinKitView = requireView().findViewById<SpinKitView>(R.id.spin_kit)
        spin.bringToFront()
        spin.visibility = View.VISIBLE
        println("Previewing resume")
        JobsUtility.getResume(
            fileType,
            requireContext()
        ) { data ->
            spin.visibility = View.GONE
            if (data != null) {
                val file: File
                // Above API 28 the file is looked for in the app-specific Downloads directory; on
                // API 28 and below, in the public Downloads directory. Either way it is named
                // "resume." plus the type, for example "resume.pdf".
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    file = File(
                        context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        "resume.$fileType"
                    )
                } else {
                    file = File(
                        Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                        ), "resume." + fileType
                    )
                }
                if (file.exists()) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The authority is the package name plus ".provider", which has to match a
                    // FileProvider declared for this app.
                    val uri = FileProvider.getUriForFile(
                        requireContext(),
                        requireContext().packageName + ".provider",
                        file
                    )
                    println("File URI $uri")

                    requireContext().grantUriPermission(
                        requireContext().packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    // The MIME type is chosen from the lowercase extension. This is why
                    // fileExtension and the value passed here are lowercased.
                    when (fileType) {
                        "doc" -> {
                            intent.setDataAndType(uri, "application/msword")
                        }

                        "pdf" -> {
                            intent.setDataAndType(uri, "application/pdf")
                        }

                        "docx" -> {
                            intent.setDataAndType(
                                uri,
                                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                            )
                        }
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    try {
                        startActivity(intent)
                        mixpanel.track("Preview Resume")
                    } catch (e: ActivityNotFoundException) {
                        Bugsnag.notify(e)
                        Toast.makeText(
                            context,
                            "No Application available to view this file",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    println("Can't find resume")
                }
            }
        }
    }

    /**
     * Removes every ApplicationWalkthrough child and hides the container. It then either moves the
     * host on to the apply display or asks it to refresh. commitAllowingStateLoss lets the removal
     * go through even after the state has been saved.
     */
    override fun closeWalkthrough() {
        val fragments = childFragmentManager.fragments
        for (each in fragments) {
            if (each is ApplicationWalkthrough) {
                childFragmentManager.beginTransaction()
                    .remove(each)
                    .commitAllowingStateLoss()
                val walkthrough =
                    requireView().findViewById<ConstraintLayout>(R.id.walkthrough_container)
                walkthrough.visibility = View.GONE
            }
        }
        if (inInbox) {
            callback.showApplyDisplay(jobID, company)
        } else {
            callback.refreshApp()
        }
    }

    /**
     * The contract the host activity must implement. onCreate casts the activity to it, and every
     * call out of this fragment to its host goes through these methods.
     */
    interface JobApplicationListener {
        fun refreshApp()
        fun closeApp(didSend: Boolean)
        fun goToSettings()
        fun showApplyDisplay(jobID: Int, company: String?)
        fun getNav(): Menu
        fun changeName()
    }

    /**
     * Answers the walkthrough's request by forwarding to the host, so both use the same navigation
     * menu.
     */
    override fun getNav(): Menu = callback.getNav()

    /**
     * Turns a stored date such as "2019-03-15" into "Mar 2019". Null or "" gives "". A non-empty
     * string that does not fit the format makes parse throw ParseException.
     */
    private fun convertDate(date: String?): String {
        val persistentFormat = SimpleDateFormat("yyy-MM-dd", Locale.US)
        val textFormat = SimpleDateFormat("MMM yyyy", Locale.US)
        var convertedDate = ""
        if (date != null && date != "") {
            convertedDate = textFormat.format(persistentFormat.parse(date))
        }
        return convertedDate
    }

    companion object {
        /**
         * Packs the two arguments under the keys that onCreate reads back.
         */
        fun newInstance(
            inInbox: Boolean,
            jobID: Int
        ): JobApplicationFragment {
            val fragment = JobApplicationFragment()
            val args = Bundle()
            args.putBoolean("inInbox", inInbox)
            args.putInt("jobID", jobID)
            fragment.arguments = args
            return fragment
        }
    }
}
