/*
 * Shows saved mortgages in a list with one extra trailing row: an ad banner after the mortgages,
 * or an empty-state placeholder when there are none. getItemViewType picks the row kind from the
 * position, and onCreateViewHolder inflates the matching layout. onBindViewHolder fills content
 * rows with name, price, rate, term and an estimated monthly payment. Taps on a row or its delete
 * icon go to the listener with a flag that is true only for delete.
 */
package ru.fenviro.mortgagecalc.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import java.text.DecimalFormat
import ru.fenviro.mortgagecalc.R
import ru.fenviro.mortgagecalc.model.MortgagesDB

class MortgagesListAdapter(
        var items : ArrayList<MortgagesDB>,
        var listener :  (MortgagesDB, Boolean) -> Unit
) : RecyclerView.Adapter<MortgagesListAdapter.ViewHolder>(){

    val VIEW_EMPTY = 0
    val VIEW_CONTENT = 1
    val VIEW_ADS = 2

    /**
     * One holder class serves all three layouts, so each view is nullable and stays null in
     * layouts that lack it.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val context : Context = itemView.context

        val mortgageLine : View? = itemView.findViewById(R.id.mortgageLine)

        val txtMortgageName : TextView? = itemView.findViewById(R.id.txtMortgageName)
        val txtPercents : TextView? = itemView.findViewById(R.id.txtPercents)
        val txtFlatCost : TextView? = itemView.findViewById(R.id.txtFlatCost)
        val txtEveryMonthPay : TextView? = itemView.findViewById(R.id.txtEveryMonthPay)

        val imgDelete : View? = itemView.findViewById(R.id.imgDelete)

        val adView : AdView? = itemView.findViewById(R.id.adView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        if (viewType == VIEW_EMPTY) {//Empty
            val view: View = LayoutInflater.from(parent.context).inflate(
                    R.layout.template_empty_mortgage, parent, false)
            return ViewHolder(view)
        } else if (viewType == VIEW_ADS) { //Ads
            val view: View = LayoutInflater.from(parent.context).inflate(
                    R.layout.template_mortgage_ads, parent, false)
            return ViewHolder(view)
        } else { //Content!
            val view: View = LayoutInflater.from(parent.context).inflate(
                    R.layout.template_mortgage, parent, false)
            return ViewHolder(view)
        }
    }

    /**
     * With no items the single row is VIEW_EMPTY; with 3 items, positions 0 to 2 are content and
     * position 3 is the ad.
     */
    override fun getItemViewType(position: Int): Int {
        if (items.size == 0) return VIEW_EMPTY
        return if (position == items.size) VIEW_ADS else VIEW_CONTENT
    }

    override fun getItemCount(): Int {
        // The +1 is the trailing ad or empty row.
        return items.size + 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (holder.itemViewType == VIEW_CONTENT) {

            val mortgage = items[position]

            holder.mortgageLine?.setOnClickListener {
                listener(mortgage, false)
            }

            holder.imgDelete?.setOnClickListener {
                listener(mortgage, true)
            }

            holder.txtMortgageName?.text = mortgage.name
            holder.txtFlatCost?.text = holder.context.getString(R.string.mortgage_list_flat_cost, DecimalFormat("#,###").format(mortgage.flatCost))
            holder.txtPercents?.text = holder.context.getString(R.string.mortgage_list_percents, DecimalFormat("#,###.##").format(mortgage.mortgagePercents), mortgage.mortgageMonths.toString())

            if (mortgage.mortgageAnnuity){
                //аннуитетный

                val monthPercent = mortgage.mortgagePercents / 100.0 / 12.0
                // Applies the annuity formula to the loan, which is the price minus the first
                // payment. With 1,000,000 at 12% a year over 12 months, monthPercent is 0.01,
                // 1.01^12 ≈ 1.1268 and the payment is about 88,849.
                val monthPayTemp = (mortgage.flatCost - mortgage.firstPay) * (monthPercent * Math.pow(1.0 + monthPercent, mortgage.mortgageMonths.toDouble())/(Math.pow(1.0 + monthPercent, mortgage.mortgageMonths.toDouble())-1.0))

                holder.txtEveryMonthPay?.text = holder.context.getString(R.string.rub_month_mask, DecimalFormat("#,###.00").format(monthPayTemp))

            } else {
                //диффиринцированный
                val creditPart = (mortgage.flatCost - mortgage.firstPay).toDouble() / mortgage.mortgageMonths
                // Remaining principal is taken after zero repayments, so this is the first and
                // largest month's payment: 1,200,000 over 12 months at 12% gives 100,000 + 12,000
                // = 112,000.
                val percentPart = ((mortgage.flatCost - mortgage.firstPay - 0 * creditPart) * (mortgage.mortgagePercents / 100.0 / 12.0))

                holder.txtEveryMonthPay?.text = holder.context.getString(R.string.to_rub_month_mask, DecimalFormat("#,###.00").format(creditPart + percentPart))

            }

        }

        // Empty-state rows match neither check and get no binding.
        if (holder.itemViewType == VIEW_ADS) {

            val adRequest = AdRequest.Builder().build()

            holder.adView?.loadAd(adRequest)

        }

    }


}
