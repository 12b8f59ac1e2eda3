/*
 * Collects an extra mortgage payment (a date and an amount), checks it against the mortgage's
 * payment schedule, and saves it to Realm as a MortgageExtraDB record. onCreate resolves the
 * mortgage id first, because the schedule loaded by that id sets the date picker's minimum and
 * maximum bounds. addCustomTextWather keeps the amount field grouped as the user types.
 * addExtraPayment validates the fields, caps the amount by the next non-empty scheduled payment
 * after the chosen month, stores the record, and closes the screen.
 */
package ru.fenviro.mortgagecalc.ui.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import io.realm.Realm

import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_add_extrapayment.*

import ru.fenviro.mortgagecalc.R
import ru.fenviro.mortgagecalc.model.MortgageExtraDB
import ru.fenviro.mortgagecalc.utils.Utils

class AddExtraPaymentActivity : AppCompatActivity() {

    /**
     * Built in onCreate with dateTime's current year, month and day as the initial selection; its
     * picker is clamped to minDate and maxDate.
     */
    var datePickerDialog: DatePickerDialog? = null
    /**
     * Holds the chosen pay date; the date listener updates it, and addExtraPayment reads its month
     * and year.
     */
    private var dateTime: Calendar = Calendar.getInstance()
    /**
     * Both bounds start at the activity's creation time and keep that value unless the schedule
     * has at least two payments.
     */
    private var minDate = Date().time
    var maxDate = Date().time

    var mortgageId = ""

    companion object {
        val PAYMENTS_ID = "PAYMENTSID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_extrapayment)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.add_extra_payment)

        // The launching intent must carry extras, or the `!!` throws; a value saved under the same
        // key in savedInstanceState then overrides this id.
        val id = intent.extras!!.getString(PAYMENTS_ID,null)
        id?.let {
            mortgageId = it
        }

        if (savedInstanceState != null) {
            val idBundle = savedInstanceState.getString(PAYMENTS_ID, null)
            idBundle?.let {
                mortgageId = it
            }
        }

        spinnerExtraPaymentType.adapter = ArrayAdapter.createFromResource(
                this, R.array.add_extra_payment_type, android.R.layout.simple_spinner_item
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        spinnerExtraPaymentType.onItemSelectedListener = object  : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) { }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                inputSummLayout.hint = getString(R.string.add_extra_payment_summ)
            }
        }

        btnAddMortgage.setOnClickListener {
            addExtraPayment()
        }

        // The bounds use the first payment and the second-to-last payment, with the current day of
        // month kept. Example: a schedule from March 2020 to February 2040 gives bounds of March
        // 2020 and January 2040. Payment month values are passed straight to Calendar.MONTH, so
        // they use its 0-based numbering.
        Utils.instance.getPayments(mortgageId).let {
            if (it.size > 1) {
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.MONTH, it[0].month)
                calendar.set(Calendar.YEAR, it[0].year)
                minDate = calendar.timeInMillis
                calendar.set(Calendar.MONTH, it[it.size - 2].month)
                calendar.set(Calendar.YEAR, it[it.size - 2].year)
                maxDate = calendar.timeInMillis
            }
        }

        datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, day ->
            dateTime.set(year, month, day)
            // The text is only for display; validation reads dateTime, not this field.
            txtMortgageExtraPayDate.setText(DateFormat.format("dd MMMM yyyy", dateTime.time))
        }, dateTime[Calendar.YEAR], dateTime[Calendar.MONTH], dateTime[Calendar.DAY_OF_MONTH])
        addCustomTextWather(txtSummValue)

        // The bounds are applied after the dialog is built, so they also limit the date it starts
        // on.
        datePickerDialog?.datePicker?.minDate = minDate
        datePickerDialog?.datePicker?.maxDate = maxDate

        txtMortgageExtraPayDate.setOnClickListener {
            datePickerDialog?.show()
            inputExtraPayDate.error = null
        }
        txtSummValue.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This listener runs alongside the formatting watcher, so any edit clears a
                // pending amount error.
                inputSummLayout.error = null
            }
        })
    }

    // Reformats the entered amount with grouping separators, keeping the cursor in place
    fun addCustomTextWather(editText: EditText) {
        val format =  DecimalFormat("#,###")
        // The watcher detaches itself before setText and reattaches afterwards, so its own rewrite
        // does not call afterTextChanged again.
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                editText.removeTextChangedListener(this)
                try {

                    val origLenth = editText.text.length
                    var originalString = s.toString()
                    originalString = originalString.replace(format.decimalFormatSymbols.groupingSeparator.toString(), "")
                    val longval = format.parse(originalString)
                    val origCursorPosition = editText.selectionStart
                    val formattedString = format.format(longval)

                    //setting text after format to UI
                    editText.setText(formattedString)
                    // The cursor shifts by the number of separators added or removed. Example:
                    // "1234" with the cursor at 4 becomes "1,234", and the cursor moves to 4+1=5.
                    val newCursorPosition = origCursorPosition + (editText.text.length - origLenth)
                    if (newCursorPosition > 0 && newCursorPosition <= editText.text.length) {
                        editText.setSelection(newCursorPosition)
                    } else {
                        editText.setSelection(editText.text.length - 1)
                    }

                } catch (nfe: Exception) {

                }
                // This runs after the catch as well. When parsing throws, as with an empty field,
                // the text stays as typed and formatting continues on later edits.
                editText.addTextChangedListener(this)
            }


            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun addExtraPayment() {
        var isError = false
        // Both checks run before returning, so the date and amount errors can show together.
        if (dateTime.timeInMillis < minDate || dateTime.timeInMillis > maxDate) {
            isError = true
            inputExtraPayDate.error = getString(R.string.add_extra_payment_error_date)
        }
        // The locale's grouping separator goes first, so an English "100,000" reads as 100000.0;
        // a comma left after that is a decimal point. Every character except digits and dots is
        // dropped, so "1 500" reads as 1500.0. Empty, unparsable or non-positive amounts are
        // rejected.
        val groupingSeparator = DecimalFormat("#,###").decimalFormatSymbols.groupingSeparator.toString()
        if (txtSummValue.text.isEmpty() ||
                txtSummValue.text.toString().replace(groupingSeparator, "").replace(",".toRegex(), ".")
                        .replace("[^0-9.]".toRegex(), "").toDoubleOrNull() == null ||
                txtSummValue.text.toString().replace(groupingSeparator, "").replace(",".toRegex(), ".")
                        .replace("[^0-9.]".toRegex(), "").toDouble() <= 0) {
            isError = true
            inputSummLayout.error = getString(R.string.add_extra_payment_error_summ)
        }
        if (isError)
            return

        val extraSumm = txtSummValue.text.toString().replace(groupingSeparator, "").replace(",".toRegex(), ".")
                .replace("[^0-9.]".toRegex(), "").toDouble()
        when {
            // The selection is matched by the text of the resource array entries. Entry 1 stores
            // cutPeriod = true and entry 0 stores false; if neither matches, nothing is saved and
            // the screen stays open.
            spinnerExtraPaymentType.selectedItem.toString() == resources.getStringArray(R.array.add_extra_payment_type)[1] -> {

                val payments = Utils.instance.getPayments(mortgageId)
                // Without a later non-empty payment the limit stays above the entered sum
                var max = 1 + extraSumm
                var cycleFlag = false
                // The payment in the chosen month only sets the flag. The cap comes from the first
                // non-empty payment after it. Example: June chosen, July empty, August total
                // 30,000 gives max = 30,000, so 35,000 is rejected.
                for (payment in payments) {
                    if (cycleFlag && !payment.empty) {
                        max = payment.total
                        break
                    }
                    if (payment.month == dateTime[Calendar.MONTH] && payment.year == dateTime[Calendar.YEAR])
                        cycleFlag = true
                }

                if (max < extraSumm) {
                    inputSummLayout.error =
                            getString(R.string.add_extra_payment_error_max, DecimalFormat("#,###.00").format(max))
                    return
                }

                // The default Realm instance is reference-counted, so it is closed once the insert
                // is committed.
                val realm = Realm.getDefaultInstance()

                realm.beginTransaction()
                val mortgageExtraDB = MortgageExtraDB().apply {
                    cutPeriod = true
                    this.extraSumm = extraSumm
                    month = dateTime[Calendar.MONTH]
                    year = dateTime[Calendar.YEAR]
                    mortgageId = this@AddExtraPaymentActivity.mortgageId
                }
                realm.insert(mortgageExtraDB)

                realm.commitTransaction()
                realm.close()

                finish()
            }
            spinnerExtraPaymentType.selectedItem.toString() == resources.getStringArray(R.array.add_extra_payment_type)[0] -> {

                val payments = Utils.instance.getPayments(mortgageId)
                // Without a later non-empty payment the limit stays above the entered sum
                var max = 1 + extraSumm
                var cycleFlag = false
                for (payment in payments) {
                    if (cycleFlag && !payment.empty) {
                        max = payment.total
                        break
                    }
                    if (payment.month == dateTime[Calendar.MONTH] && payment.year == dateTime[Calendar.YEAR])
                        cycleFlag = true
                }

                if (max < extraSumm) {
                    inputSummLayout.error =
                            getString(R.string.add_extra_payment_error_max, DecimalFormat("#,###.00").format(max))
                    return
                }

                val realm = Realm.getDefaultInstance()

                realm.beginTransaction()
                val mortgageExtraDB = MortgageExtraDB().apply {
                    cutPeriod = false
                    this.extraSumm = extraSumm
                    month = dateTime[Calendar.MONTH]
                    year = dateTime[Calendar.YEAR]
                    mortgageId = this@AddExtraPaymentActivity.mortgageId
                }
                realm.insert(mortgageExtraDB)

                realm.commitTransaction()
                realm.close()

                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> this.onBackPressed()
        }

        // Returns true for every menu item, including ones not handled here.
        return true
    }
}
