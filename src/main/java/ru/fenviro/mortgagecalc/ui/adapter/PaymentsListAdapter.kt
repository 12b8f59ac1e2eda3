/*
 * Shows a mortgage payment schedule from a list of MortgagePayment items in three kinds of row:
 * year rows (items flagged empty), monthly payment rows, and a total row at the last position.
 * getItemViewType picks the kind, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills whichever views the ViewHolder found. Through StickyHeaderInterface, a
 * decoration can pin the year row that owns the scrolled position, using getHeaderPositionForItem
 * and bindHeaderData. Clicks in the nested extra-payment lists are passed on to the listener
 * lambda.
 */
package ru.fenviro.mortgagecalc.ui.adapter

import android.content.Context
import android.os.Build
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.text.DecimalFormat
import java.util.Calendar

import ru.fenviro.mortgagecalc.R
import ru.fenviro.mortgagecalc.model.MortgagePayment
import ru.fenviro.mortgagecalc.ui.decorators.StickyHeaderInterface

/**
 * The list is read by position in every callback, so it must line up with what the RecyclerView
 * was last told about.
 */
class PaymentsListAdapter(var items:ArrayList<MortgagePayment>, var listener: (String) -> Unit) : RecyclerView.Adapter<PaymentsListAdapter.ViewHolder>() , StickyHeaderInterface {

    /**
     * These view type codes are returned by getItemViewType and compared in both create and bind,
     * so they must stay distinct.
     */
    val CONTENT_VIEW = 0 // обычная ячейка
    val YEAR_VIEW = 1 // ячейка с годом
    val TOTAL_VIEW = 2 //итоговая сумма в конце графика платежей


    /**
     * Every pinned header uses the year layout, whatever its position.
     */
    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.template_year
    }

    /**
     * The position passed in comes from getHeaderPositionForItem, so the text shows the year of
     * that header item.
     */
    override fun bindHeaderData(header: View, headerPosition: Int) {
        val view = header.findViewById<TextView>(R.id.txtYear)
        view.text = items[headerPosition].year.toString()
    }

    override fun isHeader(itemPosition: Int): Boolean {
        return items.get(itemPosition).empty
    }

    /**
     * Walks backwards to the nearest header. For example, with headers at 0 and 13, item 20
     * returns 13. If nothing at or before the item is a header, it returns 0.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var itemPosition = itemPosition
        while (true) {
            if (this.isHeader(itemPosition)) {
                return itemPosition
            }
            itemPosition -= 1
            if (itemPosition < 0) {
                break
            }
        }

        return 0
    }


    /**
     * The header check runs first, so a last item flagged empty stays a year row. Otherwise, with
     * 30 items, position 29 becomes TOTAL_VIEW.
     */
    override fun getItemViewType(position: Int): Int {
        if (items[position].empty){
            return YEAR_VIEW
        }else{
            if (position == itemCount-1){
                return TOTAL_VIEW
            }else {
                return CONTENT_VIEW
            }
        }
    }


    //создание трёх типов layout, по переданному параметру viewType
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == YEAR_VIEW){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.template_year, parent ,false)
            return ViewHolder(view)
        }else
            if (viewType == TOTAL_VIEW){
                val view = LayoutInflater.from(parent.context).inflate(R.layout.template_total, parent ,false)
                return ViewHolder(view)
            }else {
                // CONTENT_VIEW and any unmatched code fall through to the payments layout.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.template_payments, parent, false)
                return ViewHolder(view)
            }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // "#,###" drops the fraction (half-even rounding). "#,###.00" always shows two decimals,
        // so 1234.5 becomes "1,234.50" and 0.5 becomes ".50", with separators from the default
        // locale.
        val format = DecimalFormat("#,###")
        val formatWithCents = DecimalFormat("#,###.00")

        if (holder.itemViewType == YEAR_VIEW){
          holder.txtYear?.text = item.year.toString()
        }

        if (holder.itemViewType == CONTENT_VIEW) {

            val calendar = Calendar.getInstance()//текущий год\месяц
            val date = Calendar.getInstance()//копия в которую буду подставлять год\месяц
            // The day is set to 1 before the month is changed, so that today being the 31st cannot
            // roll a shorter month into the next one. item.month is 0-based, like Calendar.MONTH.
            date.set(Calendar.DAY_OF_MONTH, 1)
            date.set(Calendar.YEAR, item.year)
            date.set(Calendar.MONTH, item.month)

            holder.txtTotal?.text = holder.context.getString(R.string.rub_mask, format.format(item.total))

            // Below API 24, the month name comes from getMonthFromInt. From N on, "LLLL" gives the
            // full stand-alone month name in the device locale.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                holder.txtMonth?.text = getMonthFromInt(date[Calendar.MONTH])
            } else {
                holder.txtMonth?.text = DateFormat.format("LLLL", date)
            }

            holder.txtEveryMonthPayment?.text = holder.context.getString(R.string.rub_mask, formatWithCents.format(item.mortgageEveryPayment))
            holder.txtPercents?.text = holder.context.getString(R.string.rub_mask, formatWithCents.format(item.percentSumm))

            // Binding writes the new principal back into the list item, so the changed value
            // persists after the row is scrolled away.
            if (item.mortgageSumm > item.mortgageEveryPayment) {
                item.mortgageSumm = item.mortgageEveryPayment - item.percentSumm
            }

            holder.txtMainDebt?.text = holder.context.getString(R.string.rub_mask, formatWithCents.format(item.mortgageSumm))

            // Holders are recycled, so the ad is hidden first and only shown again by the check
            // below.
            holder.adView?.visibility = View.GONE  // cкрываю ячейку с рекламой

            // Months strictly before the current month get the dark divider. The current month and
            // later months get the normal one.
            if ( (calendar.get(Calendar.YEAR) > item.year) || ((calendar.get(Calendar.YEAR) == item.year) && calendar.get(Calendar.MONTH) > item.month) ){
                holder.mainLine?.background = ContextCompat.getDrawable(holder.context,R.drawable.view_bottomlinedark);
            }else{
                holder.mainLine?.background = ContextCompat.getDrawable(holder.context,R.drawable.view_bottomline);
            }

            // The ad goes in the first row whose month is the current one or later while the
            // previous row is earlier. For example, if today is month 2 of year Y, the previous
            // row is month 1 of Y and this row is month 2 of Y, the ad is shown.
            if (position > 0) {
                val beforeItem = items[position - 1]
                if (((calendar.get(Calendar.YEAR) > beforeItem.year) || ((calendar.get(Calendar.YEAR) == beforeItem.year) && calendar.get(Calendar.MONTH) > beforeItem.month))
                        && (calendar.get(Calendar.YEAR) <= item.year) && ((calendar.get(Calendar.YEAR) != item.year) || calendar.get(Calendar.MONTH) <= item.month)) {
                    holder.adView?.visibility = View.VISIBLE  // показываю ячейку с рекламой
                    val adRequest = AdRequest.Builder().build()
                    holder.adView?.loadAd(adRequest)
                }

            }

            // A new layout manager and adapter are built on every bind. The nested adapter's
            // callback hands the selected string on to this adapter's listener.
            if(item.extraPayments.size > 0){
                holder.recyclerExtraPayments?.visibility = View.VISIBLE  // показываю список досрочных платежей
                holder.recyclerExtraPayments?.layoutManager = LinearLayoutManager(holder.context)// создаем LayoutManager внутреннего списка
                holder.recyclerExtraPayments?.adapter = ExtraPaymentListAdapter(item.extraPayments) { selectedItem ->
                    listener.invoke(selectedItem) }
            }else{
                holder.recyclerExtraPayments?.visibility = View.GONE
            }


        }

        // Every bind of the total row shows the ad view and loads a new request. The month count
        // and sums come from fields on the last item.
        if (holder.itemViewType == TOTAL_VIEW) {

            holder.txtMonthPayments?.text = holder.context.getString(R.string.payment_total_moth_summ,item.endTotalMonth.toString(),format.format(item.endTotalPayment))
            holder.txtPaymentPercent?.text = holder.context.getString(R.string.rub_mask,format.format(item.endTotalPercents))
            holder.txtPaymentPrice?.text = holder.context.getString(R.string.rub_mask,format.format(item.endTotalDebt))

            holder.adView?.visibility = View.VISIBLE  // показываю ячейку с рекламой
            val adRequest = AdRequest.Builder().build()
            holder.adView?.loadAd(adRequest)
        }

    }

    /**
     * Maps a 0-based month to its Russian nominative name. Any value outside 0..11 gives the
     * placeholder in the else branch.
     */
    fun getMonthFromInt(month: Int): String {
        //TODO MOVE TO RESOURCE
        var monthString = ""
        when (month) {
            0 -> monthString = "Январь"
            1 -> monthString = "Февраль"
            2 -> monthString = "Март"
            3 -> monthString = "Апрель"
            4 -> monthString = "Май"
            5 -> monthString = "Июнь"
            6 -> monthString = "Июль"
            7 -> monthString = "Август"
            8 -> monthString = "Сентябрь"
            9 -> monthString = "Октябрь"
            10 -> monthString = "Ноябрь"
            11 -> monthString = "Декабрь"
            else -> monthString = "Декабрюнь"
        }
        return monthString
    }


    //ViewHolder ищет свои элементы; в зависимости от типа layout часть из них может отсутствовать
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        /**
         * The context is taken from the item view and is used for string and drawable lookups
         * while binding.
         */
        val context: Context = itemView.context
        val mainLine: View?
        val txtMonth: TextView?
        val txtEveryMonthPayment: TextView?
        val txtPercents: TextView?
        val txtMainDebt: TextView?
        val txtTotal: TextView?
        val recyclerExtraPayments: RecyclerView?
        val txtYear: TextView?
        val txtMonthPayments: TextView?
        val txtPaymentPercent: TextView?
        val txtPaymentPrice: TextView?
        val adView: AdView?


        init {
            // The lookup is typed as LinearLayout but stored as a plain View, which only needs to
            // take a background.
            mainLine = itemView.findViewById<LinearLayout>(R.id.mainLine)
            txtMonth = itemView.findViewById(R.id.txtMonth)
            txtEveryMonthPayment = itemView.findViewById(R.id.txtEveryMonthPayment)
            txtPercents = itemView.findViewById(R.id.txtPercents)
            txtMainDebt = itemView.findViewById(R.id.txtMainDebt)
            txtTotal = itemView.findViewById(R.id.txtTotal)
            recyclerExtraPayments = itemView.findViewById(R.id.recyclerExtraPayments)
            txtYear = itemView.findViewById(R.id.txtYear)
            txtMonthPayments = itemView.findViewById(R.id.txtMonthPayments)
            txtPaymentPercent = itemView.findViewById(R.id.txtPaymentPercent)
            txtPaymentPrice = itemView.findViewById(R.id.txtPaymentPrice)
            // The ad view is looked up under the id contentPanel. It is null in layouts that lack
            // that id.
            adView = itemView.findViewById(R.id.contentPanel)
        }
    }
}
