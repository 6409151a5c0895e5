/*
 * Edits one section of the user's job application, chosen by the serialized "sectionToEdit" extra,
 * then saves it. onCreate reads the section and creates the Mixpanel instance, shows only that
 * section's view and fills it from Utility.userApplication, falling back to the user profile for
 * name and email, and wires the back and save buttons. On save the section's inputs are checked,
 * packed into a JSON params object and sent through JobAppModel.saveApplication, while matching
 * Mixpanel people properties are set. The skillArray list and the rows in skills_layout are kept
 * in step by the skill methods. educationLevel is written by the spinner listener and read when
 * saving.
 */
package com.dorbemex.jobflare.jobflare

import android.graphics.Typeface
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import kotlinx.android.synthetic.main.activity_edit_application.*
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import org.jetbrains.anko.sdk27.coroutines.onFocusChange
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Registers itself as the education spinner's selection listener, so onItemSelected below updates
 * educationLevel.
 */
class EditApplication : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    /**
     * Stays Personal when the activity is started without extras.
     */
    private var sectionToEdit = SectionToEdit.Personal
    /**
     * Holds the skills in the same order as their rows in skills_layout, so a row's index matches
     * the list position. The add-skill input is shown only while there are fewer than five
     * entries.
     */
    private var skillArray = mutableListOf<String>()
    /**
     * Index into R.array.education_levels; it is sent as the saved level and level 0 shows the
     * education_text hint.
     */
    private var educationLevel = 0
    private lateinit var mixpanel: MixpanelAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_application)

        intent.extras?.let {
            sectionToEdit = it.getSerializable("sectionToEdit") as SectionToEdit
        }
        // Must be assigned before the save button can be tapped, because the save handler and
        // saveApp both use it.
        mixpanel = MixpanelAPI.getInstance(this, Utility.mixpanelToken)

        // Runs after the section is known, since the title, the visible view and the prefilled
        // fields all depend on sectionToEdit.
        chooseViewToDisplay()
        setupBack()
        setupSaveButton()
    }

    private fun chooseViewToDisplay() {
        val label = when (sectionToEdit) {
            SectionToEdit.Personal -> "Edit Personal Information"
            SectionToEdit.Links -> "Edit Links"
            SectionToEdit.Education -> "Edit Education"
            SectionToEdit.Experience -> "Edit Work Experience"
            SectionToEdit.Skills -> "Edit Skills"
        }

        edit_title.text = label

        // Only the chosen section's view is switched to visible here; the others are left as the
        // layout declares them.
        when (sectionToEdit) {
            SectionToEdit.Personal -> personal_view.visibility = View.VISIBLE
            SectionToEdit.Links -> links_view.visibility = View.VISIBLE
            SectionToEdit.Education -> education_view.visibility = View.VISIBLE
            SectionToEdit.Experience -> experience_view.visibility = View.VISIBLE
            SectionToEdit.Skills -> skills_view.visibility = View.VISIBLE
        }

        setupFields()
    }

    private fun setupFields() {
        // Stored application values take priority; profile values are used only when the
        // application value is null, and only for first name, last name and email.
        val userApplication = Utility.userApplication
        val userProfile = Utility.myUser?.userProfile

        when (sectionToEdit) {
            SectionToEdit.Personal -> {
                first_name_field.setText(userApplication?.firstName ?: userProfile?.name)
                last_name_field.setText(userApplication?.lastName ?:userProfile?.lastName)
                email_field.setText(userApplication?.contactEmail ?: userProfile?.email)
                // The stored number is formatted with US rules for display, and the watcher added
                // next keeps later edits in the same format.
                mobile_field.setText(PhoneNumberUtils.formatNumber(userApplication?.mobileNumber.toString(), "US"))

                mobile_field.addTextChangedListener(PhoneNumberFormattingTextWatcher())

            }

            SectionToEdit.Links -> {
                linkedin_field.setText(userApplication?.linkedIn)
                site_field.setText(userApplication?.personalSite)
            }

            SectionToEdit.Education -> {
                // This selection happens before the spinner has an adapter, so the level is also
                // kept in educationLevel and applied again once the adapter is attached below.
                education_spinner.setSelection(userApplication?.educationLevel ?:0)
                educationLevel = userApplication?.educationLevel ?:0
                education_text.text = resources.getStringArray(R.array.education_levels)[educationLevel]
                println("Education selection ${education_spinner.selectedItemPosition}")
                // The hint stays visible only when the stored level is 0 and becomes invisible for
                // any other level.
                education_text.visibility = if (educationLevel == 0) View.VISIBLE else View.INVISIBLE
            }

            SectionToEdit.Skills -> {
                // Skills are stored as one comma-separated string; for example "Java,Kotlin"
                // splits into two entries and builds two rows.
                if (!userApplication?.skills.isNullOrEmpty()) {
                    val existingSkillsArray = userApplication?.skills?.split(",")

                    // Copied into a mutable list so that deleteSkill and addNewSkill can change it
                    // without touching the stored application.
                    skillArray = existingSkillsArray!!.toMutableList()

                    for (skill in existingSkillsArray) {
                        // Each row is a horizontal layout holding the skill's text and a delete
                        // icon. The sizes and margins are raw pixel values.
                        val skillLayout = LinearLayout(this)
                        skillLayout.orientation = LinearLayout.HORIZONTAL
                        skillLayout.setBackgroundResource(R.drawable.skill_background)

                        val skillText = TextView(this)
                        skillText.text = skill
                        skillText.textSize = 16f
                        skillText.typeface = Typeface.createFromAsset(assets, "fonts/gotham_book.otf")
                        skillText.setTextColor(ContextCompat.getColor(this, R.color.black))
                        skillText.setPadding(20, 6, 20, 6)
                        val skillParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, 66)
                        skillParams.setMargins(0, 0, 20, 0)
                        skillText.layoutParams = skillParams

                        val deleteButton = ImageView(this)
                        deleteButton.setImageResource(R.drawable.top_cross)
                        val deleteParams = ConstraintLayout.LayoutParams(40, 40)
                        deleteParams.setMargins(4, 13, 12, 13)
                        deleteButton.layoutParams = deleteParams

                        // The click handler keeps the skill string, so deletion later finds the
                        // row by its text, not by its position.
                        deleteButton.setOnClickListener {
                            deleteSkill(skill)
                        }

                        skillLayout.addView(skillText)
                        skillLayout.addView(deleteButton)

                        skills_layout.addView(skillLayout)
                    }
                }

                // Five or more stored skills leave no input for adding another.
                if (skillArray.size < 5) {
                    addAddSkillField()
                }
            }

            SectionToEdit.Experience -> {

                job_title_1.setText(userApplication?.jobTitle1)
                company_1.setText(userApplication?.companyName1)
                start_date_1.setText(JobAppModel.convertDate(userApplication?.startDate1))
                end_date_1.setText(JobAppModel.convertDate(userApplication?.endDate1))
                current_1.isChecked = userApplication?.isCurrent1 ?: false

                // The second job is shown right away only when a stored title or company exists
                // for it. Otherwise the add button reveals it with a 300 ms cross-fade and then
                // leaves the layout as GONE.
                if (userApplication?.jobTitle2.isNullOrEmpty() && userApplication?.companyName2.isNullOrEmpty()) {

                    add_job_button.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            job_2_view.alpha = 0f
                            job_2_view.visibility = View.VISIBLE

                            add_job_button.animate().alpha(0f).setDuration(300).withEndAction {
                                add_job_button.visibility = View.GONE
                            }.start()

                            job_2_view.animate().alpha(1f).setDuration(300).start()
                        }
                    })
                } else {
                    job_2_view.visibility = View.VISIBLE
                    add_job_button.visibility = View.GONE

                    job_title_2.setText(userApplication?.jobTitle2)
                    company_2.setText(userApplication?.companyName2)
                    start_date_2.setText(JobAppModel.convertDate(userApplication?.startDate2))
                    end_date_2.setText(JobAppModel.convertDate(userApplication?.endDate2))
                    current_2.isChecked = userApplication?.isCurrent2 ?: false
            }
        }
        }

        // These date listeners are set for every section, not only Experience. The picker starts
        // at the stored date's month and year, not at the date currently shown in the field.
        start_date_1.setOnClickListener {
            val pickerDate = getMonthIndex(userApplication?.startDate1)

            // The first argument is true for start-date fields and false for end-date fields; the
            // matching current checkbox is passed along with the field.
            MonthPicker(true, start_date_1, current_1, pickerDate.monthIndex, pickerDate.year).show(supportFragmentManager, "datePicker")
        }
        end_date_1.setOnClickListener {
            val pickerDate = getMonthIndex(userApplication?.endDate1)

            MonthPicker(false, end_date_1, current_1, pickerDate.monthIndex, pickerDate.year).show(supportFragmentManager, "datePicker")
        }
        // Marking a job as current clears its end date; unchecking it does not bring the date
        // back.
        current_1.onCheckedChange { _, isChecked ->
            if (isChecked) end_date_1.setText("")
        }


            start_date_2.setOnClickListener {
                val pickerDate = getMonthIndex(userApplication?.startDate2)

                MonthPicker(true, start_date_2, current_2, pickerDate.monthIndex, pickerDate.year).show(supportFragmentManager, "datePicker")
            }
            end_date_2.setOnClickListener {
                val pickerDate = getMonthIndex(userApplication?.endDate2)

                MonthPicker(false, end_date_2, current_2, pickerDate.monthIndex, pickerDate.year).show(supportFragmentManager, "datePicker")
            }

            current_2.onCheckedChange { _, isChecked ->
                if (isChecked)  {
                    end_date_2.setText("")
                }
            }


        // Focusing an empty LinkedIn field inserts the li_stub text and moves the cursor to its
        // end, so the user types after it.
        linkedin_field.onFocusChange { _, focus ->
            if (linkedin_field.text.isEmpty() && focus) {
                linkedin_field.setText(R.string.li_stub)
                linkedin_field.setSelection(linkedin_field.text.length)

            }
        }

        // Same behaviour for the personal site field, using the url_stub text.
        site_field.onFocusChange { _, focus ->
            if (site_field.text.isEmpty() && focus) {
                site_field.setText(R.string.url_stub)
                site_field.setSelection(site_field.text.length)

            }
        }
        //set up the education spinner
        education_spinner.onItemSelectedListener = this
        println("Setting up education spinner")

        // The adapter lists R.array.education_levels, so spinner positions match the indexes used
        // for educationLevel and for the saved value.
        ArrayAdapter.createFromResource(this, R.array.education_levels, android.R.layout.simple_spinner_item)
            .also {
                    adapter ->
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                education_spinner.adapter = adapter
                // Selected once the adapter exists; before it, the selection is lost and the
                // listener would report level 0.
                education_spinner.setSelection(educationLevel)
            }
    }

    /**
     * Removes a skill's row and its list entry. The rows come before the add-skill input in
     * skills_layout, so the loop checks only the first skillArray.size children.
     */
    private fun deleteSkill(skill: String) {

        // With one skill, its row is at index 0. The add-skill input already exists because there
        // were fewer than five skills, so it is not added again.
        if (skillArray.size == 1) {

            skillArray = mutableListOf()
            skills_layout.removeViewAt(0)
        } else {
            for (i in 0 until skillArray.size) {
                val skillLayout: LinearLayout? = skills_layout.getChildAt(i) as? LinearLayout

                if (skillLayout != null) {
                    val textField = skillLayout.getChildAt(0) as TextView

                    // The first row whose text equals the skill is removed. For example, deleting
                    // "B" from rows A, B, C removes child 1.
                    if (textField.text == skill) {
                        skills_layout.removeViewAt(i)
                        break
                    }
                }
            }

            println("Skill array $skillArray")
            println("Skill $skill")
            // Only the first matching entry leaves the list, as only its row does, so with
            // duplicate skills one copy remains.
            skillArray.removeAt(skillArray.indexOf(skill))

            // A full list had no add-skill input; it comes back now that there is room.
            if (skillArray.size == 4) {
                // For example, deleting from five skills leaves four, and the input is added after
                // the remaining rows.
                addAddSkillField()
            }
        }
    }

    /**
     * Accepts a skill typed into the add-skill input. The input is removed, the new row is
     * appended, and the input is added back under five skills, so the input stays the last child.
     */
    private fun addNewSkill(skill: String) {
        skillArray.add(skill)

        // the last child is the input field for a new skill
        skills_layout.removeViewAt(skills_layout.childCount - 1)

        val skillLayout = LinearLayout(this)
        skillLayout.orientation = LinearLayout.HORIZONTAL
        skillLayout.setBackgroundResource(R.drawable.skill_background)

        val acceptedSkill = JobAppModel.skillTextField(this, skill)

        val skillDeleteButton = JobAppModel.skillDeleteButton(this)

        skillDeleteButton.setOnClickListener {
            deleteSkill(skill)
        }

        skillLayout.addView(acceptedSkill)
        skillLayout.addView(skillDeleteButton)

        skills_layout.addView(skillLayout)

        // For example, four skills plus one new one make five, and no new input is added.
        if (skillArray.size < 5) {
            addAddSkillField()
        }

        // The keyboard is hidden whether or not a new input was added.
        JobAppModel.hideKeyboard(this)
    }

    /**
     * Builds the add-skill input and appends it as the last child of skills_layout, where
     * addNewSkill expects to find it.
     */
    private fun addAddSkillField() {
        val newSkillInput = JobAppModel.addSkillField(this)

        // Only the IME "done" action adds the skill. The listener returns false, so the action is
        // not reported as handled.
        newSkillInput.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                println("Adding new skill ${textView.text}")
                addNewSkill(textView.text.toString())
            }

            return@setOnEditorActionListener false
        }

        skills_layout.addView(newSkillInput)
    }

    private fun setupBack(){
        back_arrow.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Validates the visible section and saves it. The button is disabled at once to block repeat
     * taps, and it is enabled again when validation fails or the save fails.
     */
    private fun setupSaveButton() {
        save_button.setOnClickListener {
            save_button.isEnabled = false
            var saveApplication = false
            val params = JSONObject()

            // Starts from the stored contact email, or the profile email when none is stored. The
            // Personal section replaces it with the edited email.
            params.put("email", Utility.userApplication?.contactEmail ?: Utility.myUser?.userProfile?.email)

            val properties = JSONObject()
            properties.put("contactEmail", email_field.text.toString())

            when (sectionToEdit) {
                SectionToEdit.Personal -> {
                    if (first_name_field.text.isNullOrBlank() || last_name_field.text.isNullOrBlank()) {
                        Toast.makeText(this, "Please enter a valid first and last name", Toast.LENGTH_SHORT).show()
                    } else if (email_field.text.isNullOrBlank()) {
                        Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_SHORT).show()
                    } else if (!Utility.isValidEmail(email_field.text.toString())) {
                        Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_SHORT).show()
                    } else if (mobile_field.text.toString().length in 1..9) {
                        Toast.makeText(this, "Please enter a valid phone number", Toast.LENGTH_SHORT).show()
                    } else if (!Utility.isValidNumber(mobile_field.text.toString())){
                        Toast.makeText(this, "Please enter a valid phone number", Toast.LENGTH_SHORT).show()
                    } else {
                        params.put("name", first_name_field.text.toString())
                        params.put("last_name", last_name_field.text.toString())
                        params.put("mobile", mobile_field.text.toString())
                        params.put("email", email_field.text.toString())
                        saveApplication = true
                    }

                    // This property is added even when validation failed, but it is only sent when
                    // saveApplication is true.
                    properties.put("Mobile", mobile_field.text.toString())
                }
                SectionToEdit.Links -> {
                    params.put("linkedin", linkedin_field.text.toString())
                    params.put("url", site_field.text.toString())

                    properties.put("LinkedIn", linkedin_field.text.toString())
                    properties.put("Personal URL", site_field.text.toString())

                    saveApplication = true
                }
                SectionToEdit.Education -> {
                    // The level is sent as its index in string form, while Mixpanel receives the
                    // level's text.
                    params.put("education_lvl", educationLevel.toString())

                    properties.put("Education Level", resources.getStringArray(R.array.education_levels)[educationLevel])

                    saveApplication = true
                }
                SectionToEdit.Experience -> {
                    val startDate1 = start_date_1.text.toString()
                    val endDate1 = end_date_1.text.toString()
                    val startDate2 = start_date_2.text.toString()
                    val endDate2 = end_date_2.text.toString()

                    // Both date pairs go through datesAreValid. A job marked current must also
                    // have a start date.
                    if (!JobAppModel.datesAreValid(startDate1, endDate1) || !JobAppModel.datesAreValid(startDate2, endDate2)) {
                        Toast.makeText(this, "Invalid Dates. Select valid start and end dates.", Toast.LENGTH_LONG).show()
                    } else if (current_1.isChecked && start_date_1.text.toString() == "") {
                        Toast.makeText(this, "Invalid Dates. Select valid start and end dates.", Toast.LENGTH_LONG).show()
                    } else if (current_2.isChecked && start_date_2.text.toString() == "")  {
                        Toast.makeText(this, "Invalid Dates. Select valid start and end dates.", Toast.LENGTH_LONG).show()
                    } else {
                        // Both jobs are always sent; when the second job view was never revealed,
                        // its fields are sent as they stand, usually empty, and current_2 as
                        // unchecked.
                        val job1 = JSONObject().put("company_name", company_1.text.toString()).put("job_title", job_title_1.text.toString()).put("is_current", current_1.isChecked).put("date_from", startDate1).put("date_to", endDate1)
                        val job2 = JSONObject().put("company_name", company_2.text.toString()).put("job_title", job_title_2.text.toString()).put("is_current", current_2.isChecked).put("date_from", startDate2).put("date_to", endDate2)

                            params.putOpt("job_history", JSONArray().put(job1).put(job2))

                            properties.put("Company Name 1",company_1.text.toString())
                            properties.put("Job Title 1", job_title_1.text.toString())
                            properties.put("Company Name 2", company_2.text.toString())
                            properties.put("Job Title 2", job_title_2.text.toString())

                            saveApplication = true
                        }
                }
                SectionToEdit.Skills -> {
                    // The skills are joined without spaces, matching the split on "," when they
                    // are loaded; the Mixpanel value uses ", " for readability.
                    val skillsToSend = skillArray.joinToString(",")

                    params.put("field1", skillsToSend)

                    properties.put("Skills", skillArray.joinToString(", "))

                    saveApplication = true
                }
                else -> {
                    saveApplication = true
                }
            }

            // Mixpanel people properties are set before the server replies, so they are sent even
            // if the save later fails.
            if (saveApplication) {
                mixpanel.people.set(properties)

                saveApp(params)
            } else {
                save_button.isEnabled = true
            }

        }
    }

    private fun saveApp(params: JSONObject){
        // On success the screen closes and the save is tracked in Mixpanel and Adjust. On failure
        // a toast is shown and the button is enabled again so the user can retry.
        JobAppModel.saveApplication(params) { success ->
            if (success) {
                onBackPressed()

                mixpanel.track("Save Job Application")

                Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
            } else {
                Toast.makeText(applicationContext, "We are unable to save your changes. Make sure you are connected to the Internet and try again.", Toast.LENGTH_SHORT).show()
                save_button.isEnabled = true
            }
        }
    }

    /**
     * Also fires when the adapter and initial selection are applied, which keeps educationLevel
     * equal to the spinner position. That value is what the save handler sends.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        println("Education level selected")
        educationLevel = position
        education_text.visibility = if (educationLevel == 0) View.VISIBLE else View.INVISIBLE
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Turns a stored date into the picker's starting month and year. convertDate gives a "Month
     * Year" string. The month's position in R.array.months, minus one, becomes the index; for
     * example, position 3 gives 2.
     */
    private fun getMonthIndex(dateString: String?): MonthIndexYear {
        val formattedDate = JobAppModel.convertDate(dateString)

        if (formattedDate != "") {
            val dateValues = formattedDate.split(" ")

            val monthsArray = resources.getStringArray(R.array.months)

            val monthIndex = monthsArray.indexOf(dateValues[0]) -1
            val year = dateValues[1].toInt()

            return  MonthIndexYear(monthIndex, year)
        }
        // no stored date: default to the current month and year
        return MonthIndexYear(Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.YEAR))
    }
}
