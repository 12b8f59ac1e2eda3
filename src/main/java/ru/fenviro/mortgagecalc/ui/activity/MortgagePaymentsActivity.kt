/*
 * Shows the payment schedule of one mortgage as a list and lets the user jump to either end, add
 * an extra payment, delete one, or open the alarm settings. The mortgage id comes from the
 * launching intent or, after recreation, from the saved state, and every list reload and alarm
 * lookup is keyed on it. onCreate builds one adapter with an empty list, and onResume fills it
 * from Utils and scrolls to the current month. Deleting an extra payment removes rows in Realm and
 * then reloads and scrolls the same way. The alarm menu icon follows the stored alarm's enabled
 * flag and is refreshed when the menu is created and on each resume.
 */
package ru.fenviro.mortgagecalc.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_mortgage_payments.*

import ru.fenviro.mortgagecalc.R
import ru.fenviro.mortgagecalc.model.MortgageAlarmDB
import ru.fenviro.mortgagecalc.model.MortgageExtraDB
import ru.fenviro.mortgagecalc.ui.adapter.PaymentsListAdapter
import ru.fenviro.mortgagecalc.ui.decorators.StickHeaderItemDecoration
import ru.fenviro.mortgagecalc.utils.Utils

class MortgagePaymentsActivity : AppCompatActivity() {
    var menu: Menu? = null
    var mortgageId = ""
    /**
     * True means the floating button scrolls to the end next. Both the button and the scroll
     * listener flip it, so the icon and the action stay in step.
     */
    var goDown = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mortgage_payments)

        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.mortgage_graph)


        intent.extras?.getString(MORTGAGE_ID, null)?.let {
            mortgageId = it
        }

        // Read after the intent extra, so an id from saved state overrides the one from the
        // intent.
        savedInstanceState?.getString(MORTGAGE_ID, null)?.let {
            mortgageId = it
        }

        btnGoDown.setOnClickListener {
            if (goDown) {
                recyclerPayments.scrollToPosition(recyclerPayments.adapter!!.itemCount - 1)
                goDown = false
                btnGoDown.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_move_up))
            } else {
                recyclerPayments.scrollToPosition(0)
                goDown = true
                btnGoDown.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_move_down))
            }
        }

        btnAddExtraPayment.setOnClickListener {
            val intent = Intent(this, AddExtraPaymentActivity::class.java)
            intent.putExtra(AddExtraPaymentActivity.PAYMENTS_ID, mortgageId)
            startActivity(intent)
        }

        recyclerPayments.layoutManager = LinearLayoutManager(this)
        recyclerPayments.setHasFixedSize(true)

        // The callback gets the id of an extra payment and deletes it only after the user
        // confirms.
        recyclerPayments.adapter = PaymentsListAdapter(ArrayList()) { extraPaymentDeleteId ->

            AlertDialog.Builder(this)
                .setMessage(this@MortgagePaymentsActivity.getString(R.string.delete_extra_payment))
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    // delete extra payment \ alarm
                    val realmIn = Realm.getDefaultInstance()
                    realmIn.beginTransaction()
                    realmIn.where(MortgageExtraDB::class.java).equalTo("id", extraPaymentDeleteId)
                        ?.findAll()?.deleteAllFromRealm()
                    // Alarm rows are matched on mortgageId equal to the extra payment's id. Both
                    // deletes run in one transaction and are committed together before the Realm
                    // is closed.
                    realmIn.where(MortgageAlarmDB::class.java).equalTo("mortgageId", extraPaymentDeleteId)
                        ?.findAll()?.deleteAllFromRealm()
                    realmIn.commitTransaction()

                    realmIn.close()

                    // update recycler
                    (recyclerPayments.adapter as PaymentsListAdapter).items =
                        Utils.instance.getPayments(mortgageId)
                    recyclerPayments.adapter?.notifyDataSetChanged()

                    // recyclerview scroll to the payment of the current month
                    val calendar = Calendar.getInstance()
                    var position = 0

                    // Finds the first row whose year and month both equal today's. Calendar.MONTH
                    // counts from 0, so a match needs the same zero-based month value. If nothing
                    // matches, the list does not scroll.
                    for (payment in (recyclerPayments.adapter as PaymentsListAdapter).items) {
                        if ( payment.year == calendar[Calendar.YEAR] &&
                            payment.month == calendar[Calendar.MONTH]) {

                            recyclerPayments.scrollToPosition(position)
                            break
                        }
                        position++
                    }


                    dialog.dismiss()
                }
                .setNegativeButton(R.string.no) {dialog, _ ->
                    dialog.dismiss()
                }
                .create().show()
        }
        // Added once: the adapter stays the same, and onResume only gives it new items
        recyclerPayments.addItemDecoration(StickHeaderItemDecoration(recyclerPayments.adapter as PaymentsListAdapter))

        recyclerPayments.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val lastVisPos = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

                // True only when the last item is visible. With 50 items, a last visible position
                // of 49 exceeds 48, so the button shows "up". At position 48 it shows "down".
                if (lastVisPos > recyclerView.adapter!!.itemCount - 2) {
                    goDown = false
                    btnGoDown.setImageDrawable(ContextCompat.getDrawable(this@MortgagePaymentsActivity, R.drawable.ic_move_up))
                } else {
                    goDown = true
                    btnGoDown.setImageDrawable(ContextCompat.getDrawable(this@MortgagePaymentsActivity, R.drawable.ic_move_down))
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()


        (recyclerPayments.adapter as PaymentsListAdapter).items =
            Utils.instance.getPayments(mortgageId)

        recyclerPayments.adapter?.notifyDataSetChanged()

        // scroll to the first payment from the current month of this year
        val calendar = Calendar.getInstance()
        var position = 0
        // Unlike the delete path, this accepts any later month of the current year. In March
        // (MONTH 2), a list with no March row scrolls to the first April row. Rows from other
        // years never match, so the list does not scroll.
        for (payment in Utils.instance.getPayments(mortgageId)) {
            if ( payment.year == calendar[Calendar.YEAR] &&
                payment.month >= calendar[Calendar.MONTH]) {

                recyclerPayments.scrollToPosition(position)

                break
            }

            position++
        }

        // Refreshes the icon after returning from SetAlarmActivity. Before onCreateOptionsMenu has
        // run, menu is null and the safe calls skip the update.
        changeMenuIcon()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the id so that onCreate can restore it when the activity is recreated.
        outState.putString(MORTGAGE_ID, mortgageId)
        super.onSaveInstanceState(outState)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.action_map -> {
                val intent = Intent(this, SetAlarmActivity::class.java)
                intent.putExtra(SetAlarmActivity.MORTGAGE_ID, mortgageId)
                startActivity(intent)
            }
        }
        // Returns true for every item, including ids not handled above.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_alarm, menu)
        this.menu = menu
        changeMenuIcon()
        return true
    }

    /**
     * Uses the first alarm stored for this mortgage. If there is none, the icon is left as it is.
     * Item 0 is the first entry of menu_alarm.
     */
    fun changeMenuIcon() {
        val realm = Realm.getDefaultInstance()
        realm.where(MortgageAlarmDB::class.java).equalTo("mortgageId", mortgageId).findFirst()
            ?.let {
                if (it.enabled) {
                    menu?.getItem(0)?.icon = ContextCompat.getDrawable(this, R.drawable.ic_alarm_enabled)
                } else {
                    menu?.getItem(0)?.icon = ContextCompat.getDrawable(this, R.drawable.ic_alarm)
                }
            }
        realm.close()
    }

    companion object {
        /**
         * One key serves both as the intent extra name and as the saved-state key.
         */
        val MORTGAGE_ID = "MORTGAGE_ID"
    }
}
