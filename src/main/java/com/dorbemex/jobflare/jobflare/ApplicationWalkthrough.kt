/*
 * Runs a three-step, in-app job application flow that collects a contact email, then a resume
 * upload or one work-history entry, then up to five skills. determineApplicationStep picks the
 * starting step from the stored Utility.userApplication, and showCorrectView then shows that
 * step's panel and wires its controls through setupView. Each Next tap validates the step in
 * checkApplicationData, sends its fields to JobAppModel.saveApplication and to Mixpanel people
 * properties, and advances only when the save reports success. After the skills step the parent
 * fragment is told to close the walkthrough. Resume upload requests storage permissions, opens a
 * file chooser, checks the picked file's extension and hands the file to JobsUtility.uploadResume.
 */
package com.dorbemex.jobflare.jobflare

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.ybq.android.spinkit.SpinKitView
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.nex3z.flowlayout.FlowLayout
import io.paperdb.Paper
import java.io.File
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange

class ApplicationWalkthrough: Fragment() {

    /**
     * Must be implemented by the parent fragment: closeWalkthrough is called once the skills step
     * saves, and getNav supplies the Menu passed to the resume upload.
     */
    interface AppWalkthroughListener{
        fun closeWalkthrough()
        fun getNav(): Menu
    }

    /**
     * Set in onCreate from parentFragment, so this fragment must be added as a child of a fragment
     * implementing AppWalkthroughListener.
     */
    private lateinit var callback: AppWalkthroughListener
    private lateinit var nextButton: Button
    private lateinit var emailField: EditText
    private lateinit var resumeButton: Button
    private lateinit var workHistoryButton: Button
    private lateinit var experienceView: ConstraintLayout
    private lateinit var step1View: ConstraintLayout
    private lateinit var step2View: ConstraintLayout
    private lateinit var step3View: ConstraintLayout
    private lateinit var job1Field: EditText
    private lateinit var company1Field: EditText
    private lateinit var loading: SpinKitView
    private lateinit var startDate1: EditText
    private lateinit var endDate1: EditText
    private lateinit var current1: CheckBox
    /**
     * Skills entered in step 2, in the order added; addNewSkill caps it at five by not offering
     * another input field once five are present.
     */
    private var skillArray = mutableListOf<String>()
    private lateinit var skillsLayout: FlowLayout
    private lateinit var mixpanel: MixpanelAPI
    /**
     * 0 = email, 1 = resume or work history, 2 = skills; it becomes 3 only after the skills save,
     * when the walkthrough closes.
     */
    private var applicationStep = 0
    /**
     * Relaxes step 1: with a resume on file, work history is optional. Set to true after a
     * successful upload.
     */
    var hasResume = false
    var inInbox = false
    var jobID = 0

    companion object {
        /**
         * Passes values through the arguments Bundle, which is kept when the fragment is
         * recreated, so onCreate reads them from there.
         */
        fun newInstance(inInbox: Boolean, jobID: Int): ApplicationWalkthrough{
            val fragment = ApplicationWalkthrough()
            val args = Bundle()
            args.putBoolean("inInbox", inInbox)
            args.putInt("jobID", jobID)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mixpanel = MixpanelAPI.getInstance(activity, Utility.mixpanelToken)
        // A missing parent or one that doesn't implement the listener makes this cast throw, so
        // hosting it any other way crashes here.
        callback = parentFragment as AppWalkthroughListener
        arguments?.let{
            inInbox = it.getBoolean("inInbox", false)
            jobID = it.getInt("jobID")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.application_walkthrough, container, false)
        // Only reads stored data, so it can run before the views are bound; showCorrectView below
        // needs them bound.
        determineApplicationStep()
        step1View = view.findViewById(R.id.step_1)
        step2View = view.findViewById(R.id.step_2)
        step3View = view.findViewById(R.id.step_3)
        nextButton = view.findViewById(R.id.next_button)
        emailField = view.findViewById(R.id.email_field)
        resumeButton = view.findViewById(R.id.resume_button)
        workHistoryButton = view.findViewById(R.id.work_history_button)
        experienceView = view.findViewById(R.id.experience_view)
        job1Field = view.findViewById(R.id.job_title_1)
        company1Field = view.findViewById(R.id.company_1)
        loading = view.findViewById(R.id.loading)
        startDate1 = view.findViewById(R.id.start_date_1)
        endDate1 = view.findViewById(R.id.end_date_1)
        current1 = view.findViewById(R.id.current_1)
        skillsLayout = view.findViewById(R.id.skills_layout)
        nextButton.setOnClickListener{
            goToNext()
        }
        showCorrectView(applicationStep)
        return view
    }

    /**
     * Picks the first step whose stored data is missing: no email gives 0; no resume and neither
     * job title nor company gives 1; no skills gives 2. hasResume is read here, so it affects the
     * choice only if set before the view is created.
     */
    private fun determineApplicationStep(){
        val storedApplication = Utility.userApplication
        if (storedApplication != null){
            if (storedApplication.contactEmail.isEmpty()){
                applicationStep = 0
                return
            }
            if (!hasResume){
                if (storedApplication.jobTitle1.isNullOrEmpty() && storedApplication.companyName1.isNullOrEmpty()){
                    applicationStep = 1
                    return
                }
            }
            if (storedApplication.skills.isEmpty()){
                applicationStep = 2
                return
            }
            // With every step filled, applicationStep keeps whatever value it already had.
            return
        }else{
            applicationStep = 0
        }
    }


    /**
     * Shows exactly one of the three step panels; the resume and work-history buttons accept taps
     * only on step 1.
     */
    private fun showCorrectView(step: Int){
        println("Showing walkthrough step " + step)
        step1View.visibility = if (step == 0) View.VISIBLE else View.GONE
        step2View.visibility = if (step == 1) View.VISIBLE else View.GONE
        step3View.visibility = if (step == 2) View.VISIBLE else View.GONE
        if (step == 1){
            resumeButton.isClickable = true
            workHistoryButton.isClickable = true
        }else{
            resumeButton.isClickable = false
            workHistoryButton.isClickable = false
        }
        setupView(step)
    }

    private fun setupView(step: Int){
        when (step){
            0 -> {
                emailField.setText(Utility.userApplication?.contactEmail?.ifEmpty { null } ?: Utility.myUser?.userProfile?.email)
            }
            1 -> {
                val currentYear = Calendar.getInstance().get(Calendar.YEAR)
                startDate1.setOnClickListener {
                    MonthPicker(true, startDate1, current1, 0, currentYear).show(fragmentManager!!,"datePicker")
                }
                endDate1.setOnClickListener {
                    MonthPicker(false, endDate1, current1, 0, currentYear).show(fragmentManager!!,"datePicker")
                }
                // A current job has no end date, so checking the box clears any end date already
                // picked.
                current1.onCheckedChange { _, isChecked ->
                    if (isChecked){
                        endDate1.setText("")
                    }
                }
                resumeButton.setOnClickListener{
                    chooseResumeFile()
                }
                workHistoryButton.setOnClickListener {
                    showWorkHistory()
                }
            }
            2 -> {
                // Step 2 is the last one, so the Next button is relabelled as done here.
                nextButton.setText(R.string.done)
                addAddSkillField()
            }
        }
    }

    /**
     * Advances only inside the save callback; if validation fails the callback never runs and only
     * the validation toast is shown.
     */
    private fun goToNext(){
        saveApplicationData(applicationStep){saveSuccess ->
            println("Saving success $saveSuccess")
            if (saveSuccess){
                when(applicationStep){
                    0 -> {
                        applicationStep += 1
                        showCorrectView(applicationStep)
                    }
                    1 -> {
                        applicationStep += 1
                        showCorrectView(applicationStep)
                    }
                    2 -> {
                        applicationStep += 1
                        // No view is shown for step 3; the parent removes the walkthrough instead.
                        callback.closeWalkthrough()
                    }
                }
            }else{
                Toast.makeText(context, "Saving error", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the payload for the given step and calls completion with the server result; it
     * returns without calling completion when checkApplicationData fails.
     */
    private fun saveApplicationData(step: Int, completion:(Boolean) -> Unit){
        if (checkApplicationData()){
            println("Ready to save")
            val params = JSONObject()
            val mixpanelParams = JSONObject()
            when (step){
                0 -> {
                    params.put("email", emailField.text.toString())
                    mixpanelParams.put("contactEmail", emailField.text.toString())
                }
                1 -> {
                    // Later steps resend the stored contact email with their fields.
                    params.put("email", Utility.userApplication?.contactEmail)
                    params.putOpt("job_history",
                            JSONArray().put(
                                    JSONObject()
                                        .put("company_name", company1Field.text.toString())
                                        .put("job_title", job1Field.text.toString())
                                        .put("is_current", current1.isChecked)
                                        .put("date_from", startDate1.text.toString())
                                        .put("date_to", endDate1.text.toString())

                            )
                        )
                    mixpanelParams.put("Company Name 1", company1Field.text.toString())
                    mixpanelParams.put("Job Title 1", job1Field.text.toString())
                }
                2 -> {
                    params.put("email", Utility.userApplication?.contactEmail)
                    // Server gets a comma-joined list and Mixpanel a comma-space one, e.g.
                    // ["Java","SQL"] gives "Java,SQL" and "Java, SQL".
                    params.put("field1", skillArray.joinToString(","))
                    mixpanelParams.put("Skills", skillArray.joinToString(", "))
                }
            }
            // Profile properties are sent before the save result is known, so they are set even if
            // the save then fails.
            mixpanel.people.set(mixpanelParams)
            println("Parameters to save $params")
            JobAppModel.saveApplication(params){ saveSuccess ->
                completion(saveSuccess)
            }
        }
    }

    /**
     * Validates the step held in applicationStep, showing a toast and returning false on the first
     * problem found; unknown steps pass.
     */
    private fun checkApplicationData(): Boolean{
        when (applicationStep){
            0 -> {
                if (emailField.text.isNullOrBlank() || !Utility.isValidEmail(emailField.text.toString())){
                    Toast.makeText(context, "Please enter a valid email address", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
            1 -> {
                // Without a resume, both a job title and a company are required.
                if (!hasResume){
                    if (job1Field.text.isNullOrEmpty()) {
                        Toast.makeText(context, "Please upload a resume or enter your work history", Toast.LENGTH_SHORT).show()
                        return false
                    }
                    if (company1Field.text.isNullOrEmpty()) {
                        Toast.makeText(context, "Please upload a resume or enter your work history", Toast.LENGTH_SHORT).show()
                        return false
                    }
                }
                // With a resume and no job title, the dates are not checked at all.
                if (job1Field.text.isNullOrEmpty()){
                    return true
                }else{
                    // A filled job title needs valid dates per JobAppModel.datesAreValid and, if
                    // marked current, a non-empty start date.
                    if (JobAppModel.datesAreValid(startDate1.text.toString(), endDate1.text.toString())
                        && (!requireView().findViewById<CheckBox>(R.id.current_1).isChecked || requireView().findViewById<EditText>(R.id.start_date_1).text.toString() != "")){
                        return true
                    }else{
                        Toast.makeText(context, "Invalid Dates. Select valid start and end dates.", Toast.LENGTH_SHORT).show()
                        return false
                    }
                }
            }
            2 -> {
                if (skillArray.size > 0){
                    return true
                }else{
                    Toast.makeText(context, "Please enter at least one skill.", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
        }
        return true
    }

    /**
     * Reveals the work-history form in place of its button.
     */
    private fun showWorkHistory(){
        workHistoryButton.visibility = View.INVISIBLE
        experienceView.visibility = View.VISIBLE
    }


    /**
     * Request code 45 ties this request to onRequestPermissionsResult, which opens the file
     * chooser.
     */
    private fun chooseResumeFile(){
        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 45)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first permission's result is checked, which here is read storage.
        if(requestCode == 45 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            // Any openable MIME type is offered; the extension is checked after picking. Code 112
            // routes the result to onActivityResult.
            val chooseFile = Intent().setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .setAction(Intent.ACTION_GET_CONTENT)
            startActivityForResult(Intent.createChooser(chooseFile, "Select a file"), 112)
            mixpanel.track("Select Resume to Upload")
        }else{
            //permission not granted or canceled
            Toast.makeText(context, "Please give JobFlare storage permissions in order to store your resume.", Toast.LENGTH_LONG).show()
            return
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 112 && resultCode == RESULT_OK && data != null){
            // Callback can arrive after the view is gone; the bound views below would then be
            // stale, so nothing is done.
            if (this.context != null && this.view != null){
                loading.visibility = View.VISIBLE
                loading.bringToFront()
                resumeButton.isEnabled = false
                println("Selected file! " + data.data)
                val uri = data.data!!
                // Display name comes from the content resolver; when no cursor is returned the URI
                // path is used as the name instead.
                var cursor = activity?.contentResolver?.query(uri, null, null, null, null)
                val name = if (cursor == null){
                    uri.path!!
                }else{
                    cursor.moveToFirst()
                    val idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                    cursor.getString(idx)
                }
                cursor?.close()
                // Text after the last dot; with no dot lastIndexOf gives -1, so the whole name is
                // used. For example "cv.final.PDF" gives "PDF".
                val fileType = name.substring(name.lastIndexOf(".") + 1)
                println("Name $name Type $fileType URL $uri")
                // Matching is exact, so only all-lower or all-upper case passes; "Pdf" is
                // rejected.
                if (arrayOf("pdf", "doc", "docx", "PDF", "DOC", "DOCX").contains(fileType)){
                    val localContext = requireContext()

                    val readPermission = ContextCompat.checkSelfPermission(localContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                    val writePermission = ContextCompat.checkSelfPermission(localContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    println("Permissions: $readPermission $writePermission")
                    // Permissions are checked again, since they can be revoked between the request
                    // and the pick.
                    if(readPermission != PackageManager.PERMISSION_DENIED && writePermission != PackageManager.PERMISSION_DENIED){
                        println("Authority: " + uri.authority)
                        // A URI that FileChooser can't turn into a local path leaves file null and
                        // ends in the permissions toast below.
                        val path = FileChooser.getPath(localContext, uri)
                        val file = if(path != null){
                            File(path)
                        }else{
                            null
                        }
                        println("Upload attempt $file")
                        if (file != null){
                            // Every branch of this callback hides the spinner and re-enables the
                            // button, so the UI never stays locked after a reply.
                            JobsUtility.uploadResume(file, null, callback.getNav()){ success ->
                                loading.visibility = View.GONE
                                if (success) {
                                    // Persisted so the resume flag survives beyond this fragment;
                                    // the field update lets step 1 validation pass immediately.
                                    Paper.book().write("hasResume", true)
                                    hasResume = true
                                    resumeButton.isEnabled = true
                                    resumeButton.text = name
                                    resumeButton.visibility = View.VISIBLE
                                    mixpanel.track("Resume Uploaded")
                                }else{
                                    resumeButton.isEnabled = true
                                    Toast.makeText(context, "There was an error uploading your resume. Please try again.", Toast.LENGTH_LONG).show()
                                }
                            }
                        }else{
                            resumeButton.isEnabled = true
                            loading.visibility = View.GONE
                            Toast.makeText(context, "Please give JobFlare storage permissions in order to store your resume.", Toast.LENGTH_LONG).show()
                        }
                    }else{
                        loading.visibility = View.GONE
                        resumeButton.isEnabled = true
                        Toast.makeText(context, "Please give JobFlare storage permissions in order to store your resume.", Toast.LENGTH_LONG).show()
                        // Asked through the activity with code 0, so the answer does not reach
                        // this fragment's handler.
                        ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 0)
                    }
                }else{
                    loading.visibility = View.GONE
                    resumeButton.isEnabled = true
                    mixpanel.track("Attempt to Upload Non-PDF Resume", JSONObject().put("File type", fileType))
                    Toast.makeText(context, "Please upload your resume as a PDF, DOC, or DOCX file.", Toast.LENGTH_LONG).show()
                }
            }
        }

    }

    /**
     * The add-skill field is always the last child, so it is removed, the new chip is appended,
     * and the field is re-added only while fewer than five skills exist; the fifth skill leaves no
     * field.
     */
    private fun addNewSkill(newSkill: String){
        skillArray.add(newSkill)
        skillsLayout.removeViewAt(skillsLayout.childCount - 1)
        val thisContext = requireContext()
        val textField = JobAppModel.skillTextField(thisContext, newSkill)
        val deleteButton  = JobAppModel.skillDeleteButton(thisContext)
        deleteButton.setOnClickListener {
            deleteSkill(newSkill)
        }
        val container = LinearLayout(thisContext)
        container.orientation = LinearLayout.HORIZONTAL
        container.setBackgroundResource(R.drawable.skill_background)
        container.addView(textField)
        container.addView(deleteButton)
        skillsLayout.addView(container)
        if (skillArray.size < 5){
            addAddSkillField()
        }
        JobAppModel.hideKeyboard(requireActivity())
    }

    private fun addAddSkillField(){
        val addSkillField = JobAppModel.addSkillField(requireContext())
        // Only the Done action adds a skill; returning false lets the default editor handling
        // still run.
        addSkillField.setOnEditorActionListener { textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE){
                println("Adding new skill ${textView.text}")
                addNewSkill(textView.text.toString())
            }
            false
        }
        skillsLayout.addView(addSkillField)
    }
    /**
     * Chips sit before the add-skill field in skillsLayout, so scanning the first skillArray.size
     * children covers every chip.
     */
    private fun deleteSkill(skillName: String){
        if (skillArray.size == 1){
            // With one skill its chip is child 0, so removing that view and resetting the list
            // clears every skill.
            skillArray = mutableListOf<String>()
            skillsLayout.removeViewAt(0)
        }else{
            for (i in 0 until skillArray.size){
                val child = skillsLayout.getChildAt(i)
                if (child is LinearLayout){
                    val skillText = child.getChildAt(0) as TextView
                    if (skillText.text == skillName){
                        skillsLayout.removeViewAt(i)
                        break
                    }
                }
            }
            println("Skill array $skillArray")
            println("Skill $skillName")
            // Only the first entry with this text is removed from the list, as only its first
            // chip is.
            skillArray.removeAt(skillArray.indexOf(skillName))
            // A full list had no add-skill field; it comes back now that there is room.
            if (skillArray.size == 4){
                addAddSkillField()
            }
        }
    }
}
