/*
 * Lets the user turn a monthly reminder on or off for one mortgage and choose its day of month,
 * kept in Realm as a MortgageAlarmDB row found by mortgageId. onCreate reads the id, fills the day
 * spinner, copies any stored alarm into the controls and then attaches listeners. Each later
 * change to either control runs saveAlarm, which writes both values together and then reschedules
 * notifications.
 */
package ru.fenviro.mortgagecalc.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_alarm_settings.*
import ru.fenviro.mortgagecalc.R
import ru.fenviro.mortgagecalc.model.MortgageAlarmDB
import ru.fenviro.mortgagecalc.notification.Notification

class SetAlarmActivity : AppCompatActivity() {

    var mortgageId: String = ""

    companion object {
        /**
         * Key for both the intent extra and the saved instance state.
         */
        val MORTGAGE_ID : String = "MORTGAGE_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_settings)

        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.alarm_title)

        val extras = intent.extras
        extras?.getString(MORTGAGE_ID, null)?.let {
            mortgageId = it
        }
        // Read after the extras, so on recreation the saved id overrides the extra.
        savedInstanceState?.getString(MORTGAGE_ID, null)?.let {
            mortgageId = it
        }

        //заполним спинер выбора дня
        val dayList: ArrayList<String> = ArrayList()
        // Position p means day p+1: position 0 is day 1, position 30 is day 31.
        for (i in 1..31){
            dayList.add(getString(R.string.alarm_notify_day_mask, i.toString()))
        }

        spinnerDay.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, dayList)

        val realm = Realm.getDefaultInstance()
        // Fields are read before realm.close(), since a managed Realm object cannot be accessed
        // once its instance is closed.
        val alarm : MortgageAlarmDB? = realm.where(MortgageAlarmDB::class.java).equalTo("mortgageId", mortgageId).findFirst()
        alarm?.let {
            switchAlarm.isChecked = it.enabled
            Log.e("REALM!!!!","enabled: "+it.enabled+" day:"+it.day+" mortgage: "+it.mortgageId)
            spinnerDay.setSelection(it.day - 1)
        }
        realm.close()

        spinnerDay.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                saveAlarm()
            }

        }

        // Set after isChecked is restored, so restoring the stored value does not itself call
        // saveAlarm.
        switchAlarm.setOnCheckedChangeListener { buttonView, isChecked ->
            saveAlarm()
        }

    }

    private fun saveAlarm(){

        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()

        val alarm = MortgageAlarmDB()
        alarm.mortgageId = mortgageId
        // Position 4 is stored as day 5, the inverse of setSelection(it.day - 1) above.
        alarm.day = spinnerDay.selectedItemPosition + 1
        alarm.enabled = switchAlarm.isChecked

        realm.insertOrUpdate(alarm)
        realm.commitTransaction()
        realm.close()

        Notification.instance.sheduleRepeatingNotification(this)

    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }

        return true
    }

}
