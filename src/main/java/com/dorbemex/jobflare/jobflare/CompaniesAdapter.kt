/*
 * Shows job summaries as rows of a RecyclerView list. It picks one of three lists (all, applied or
 * favorites) by the host CompaniesFragment's current filter. getItemCount and onBindViewHolder
 * both switch on parent.filter, so the filter and the chosen list must stay in step, or a position
 * can fall outside that list. Each bound row sets its text, tags, logo and spacing, then wires two
 * click handlers. One toggles the favorite through JobsUtility.favoriteJob; the other fetches full
 * details through JobsUtility.getJobDetails and opens JobDetail, with both logging events to
 * Mixpanel.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.jetbrains.anko.textColor
import org.json.JSONObject

/**
 * favoriteJobs is a public var and is also shrunk here when a job is unfavorited under the
 * Favorites filter; jobs and appliedJobs are only read in this class.
 */
class CompaniesAdapter(
    val context: Context,
    private var jobs: ArrayList<JobSummary>,

    var favoriteJobs: ArrayList<JobSummary>,
    val location: Location,
    private val appliedJobs: ArrayList<JobSummary>,

    val mixpanel: MixpanelAPI,
    val parent: CompaniesFragment) :
        RecyclerView.Adapter<CompaniesAdapter.ViewHolder>(){

    /**
     * Looks up the row's views once per inflated row, so binding a recycled row does no further
     * lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val companyLogo: ImageView = view.findViewById(R.id.company_logo)
        val location: TextView = view.findViewById(R.id.location)
        val favButton: ImageView = view.findViewById(R.id.job_favorite)
        val companyName: TextView = view.findViewById(R.id.company_name)
        val jobTitle: TextView = view.findViewById(R.id.job_title)
        val companyFlareified: ImageView = view.findViewById(R.id.company_flareified)
        val containerView: ConstraintLayout = view.findViewById(R.id.container_view)
        val newTag: TextView = view.findViewById(R.id.new_tag)
        val partnerTag: ImageView = view.findViewById(R.id.partner_tag)
        val startSpace: Space = view.findViewById(R.id.start_space)


    }

    /**
     * The count must come from the same list that onBindViewHolder indexes, so both read
     * parent.filter.
     */
    override fun getItemCount(): Int {
        return when(parent.filter){
            JobsFilter.All -> jobs.size
            JobsFilter.Applied -> appliedJobs.size
            JobsFilter.Favorites -> favoriteJobs.size
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView; parent here
        // is the ViewGroup, not the fragment property.
        val view = inflater.inflate(R.layout.company_item,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val thisJob = when(parent.filter){
            JobsFilter.All -> jobs[position]
            JobsFilter.Favorites -> favoriteJobs[position]
            JobsFilter.Applied -> appliedJobs[position]

        }

        holder.jobTitle.text = thisJob.title

        // Inactive jobs are grayed only under the Applied and Favorites filters, while the All
        // view shows them black on white. Both branches set both values because a recycled row may
        // still hold the other state.
        if((parent.filter==JobsFilter.Applied|| parent.filter==JobsFilter.Favorites)&&!thisJob.active){
            holder.jobTitle.textColor = ContextCompat.getColor(context,R.color.mediumGray)
            holder.containerView.setBackgroundResource(R.drawable.rounded_slightly_gray_rectangle)
        }
        else {
            holder.jobTitle.textColor = ContextCompat.getColor(context,R.color.black)
            holder.containerView.setBackgroundResource(R.drawable.white_rounded_rectangle)
        }
        holder.location.text = thisJob.location
        holder.companyName.text = thisJob.companyName
        // The tag shows for new or applied jobs; a job that is both shows the applied text, and
        // under the Applied filter the text is set even if the tag stays hidden.
        holder.newTag.visibility = if(thisJob.isNew||thisJob.applied) View.VISIBLE else View.GONE
        if(thisJob.applied||parent.filter==JobsFilter.Applied){
            holder.newTag.setText(R.string.applied_tab)
            holder.newTag.setBackgroundResource(R.color.white)
        }
        else{
            // A recycled row that is neither applied nor new keeps its old tag text, but the
            // visibility set above hides it.
            if(thisJob.isNew){
                holder.newTag.setText(R.string.new_job)
                holder.newTag.setBackgroundResource(R.drawable.new_jobs_border)
            }

        }
        Glide.with(context).load(thisJob.logoURL).into(holder.companyLogo)
        // The partner tag shows only for jobs that are not scraped.
        holder.partnerTag.visibility = if(thisJob.isScraped) View.GONE else View.VISIBLE
        if(thisJob.isScraped){
            holder.companyFlareified.visibility = View.GONE
            val params = holder.startSpace.layoutParams
            // Converts dp to pixels by screen density: 4 dp on a density 2.0 screen gives 8 px.
            // Scraped rows get 4 dp and the others get 8 dp.
            params.width = (4 * this.parent.resources.displayMetrics.density).toInt()
            holder.startSpace.layoutParams = params
        }
        else{
            holder.companyFlareified.visibility = View.VISIBLE
            val params = holder.startSpace.layoutParams
            params.width = (8 * this.parent.resources.displayMetrics.density).toInt()
            holder.startSpace.layoutParams = params
        }

        //region FAV BUTTON

        if(thisJob.isFav)
            holder.favButton.setImageResource(R.drawable.heart_filled)
        else holder.favButton.setImageResource(R.drawable.heart_empty)



        // thisJob is captured at bind time. The icon flips at once, but isFav changes only after
        // the server reports success; on failure the icon flips back.
        holder.favButton.setOnClickListener {
            // newValue comes from isFav at click time, not from the icon, so clicks made before
            // the callback returns send the same value.
            val newValue = !thisJob.isFav

            if(thisJob.isFav)
                holder.favButton.setImageResource(R.drawable.heart_empty)
            else{
                holder.favButton.setImageResource(R.drawable.heart_filled)
                val properties = JSONObject()
                    .put("Job",thisJob.title)
                // Only adding a favorite is tracked; removing one sends no event.
                mixpanel.track("Favorite Job",properties)
            }

            JobsUtility.favoriteJob(thisJob.jobID,newValue) {success ->
            if(success){
                thisJob.isFav = newValue
                // Under the Favorites filter an unfavorited job leaves the list at once, and the
                // empty text is refreshed in case the list is now empty.
                if(parent.filter==JobsFilter.Favorites&&!newValue){
                    favoriteJobs.remove(thisJob)
                    notifyDataSetChanged()
                    parent.setupEmptyText(parent.emptyText, JobsFilter.Favorites,parent.hireWithJF)
                }
            } else {
                // The request failed, so the icon goes back to the state isFav still holds.
                holder.favButton.setImageResource(if (thisJob.isFav) R.drawable.heart_filled else R.drawable.heart_empty)
            }
        }
        }

        //endregion

        holder.containerView.setOnClickListener {
            parent.loading.visibility = View.VISIBLE
            parent.loading.bringToFront()
            // The row stays unclickable until the details arrive, so one row can't start several
            // fetches; the loading view is raised above other views meanwhile.
            holder.containerView.isClickable = false
            JobsUtility.getJobDetails(thisJob.jobID){job,company ->
                holder.containerView.isClickable = true
                parent.loading.visibility = View.INVISIBLE
                // job or company may be null here; JSONObject.put drops a key whose value is null,
                // and the intent extras are passed as they are.
                val properties = JSONObject()
                    .put("Company",company?.name)
                    .put("Job",job?.title)
                    .put("Is Flareified", job?.isFlareified)
                mixpanel.track("View Job",properties)
                val intent = Intent(context,JobDetail::class.java)
                    .putExtra("jobDetails",job)
                    .putExtra("companyDetails", company)
                context.startActivity(intent)

            }

        }



    }


}
