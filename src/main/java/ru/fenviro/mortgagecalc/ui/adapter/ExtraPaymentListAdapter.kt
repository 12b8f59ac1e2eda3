/*
 * Shows a list of extra mortgage payments, each row giving its kind, amount and savings. Taps on a
 * row's delete button go to the listener with that payment's id.
 */
package ru.fenviro.mortgagecalc.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import ru.fenviro.mortgagecalc.R
import ru.fenviro.mortgagecalc.model.MortgagePayment

class ExtraPaymentListAdapter (
        var items: ArrayList<MortgagePayment.MortgageExtraPayments>,
        var listener: (String) -> Unit
) : RecyclerView.Adapter<ExtraPaymentListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtExtraPaymentType: TextView = itemView.findViewById(R.id.txtExtraPaymentType)
        val txtExtraPaymentValue: TextView = itemView.findViewById(R.id.txtExtraPaymentValue)
        val txtExtraPaymentEconomy: TextView = itemView.findViewById(R.id.txtExtraPaymentEconomy)

        val btnDeleteExtraPayment: View = itemView.findViewById(R.id.btnDeleteExtraPayment)
        val context: Context = itemView.context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.template_extrapayment, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // A true cutPeriod labels the payment as shortening the term, and false labels it as
        // lowering the monthly sum.
        if (item.cutPeriod){
            holder.txtExtraPaymentType.text = holder.context.getString(R.string.extra_payment_type_reduce_date)
        } else {
            holder.txtExtraPaymentType.text = holder.context.getString(R.string.extra_payment_type_reduce_summ)
        }

        // The pattern keeps two decimals and groups thousands by locale: 150000.5 becomes
        // 150,000.50 in an English locale, and 0.5 becomes .50 with no leading zero.
        holder.txtExtraPaymentValue.text = holder.context.getString(R.string.extra_payment_rub, DecimalFormat("#,###.00").format(item.extraSumm))

        holder.txtExtraPaymentEconomy.text = holder.context.getString(R.string.extra_payment_economy, DecimalFormat("#,###.00").format(item.economy))

        // Only the id is passed on and the adapter does not drop the row, so the caller must
        // change items and notify the adapter.
        holder.btnDeleteExtraPayment.setOnClickListener {
            listener(item.extraPaymentId)
        }



    }
}
