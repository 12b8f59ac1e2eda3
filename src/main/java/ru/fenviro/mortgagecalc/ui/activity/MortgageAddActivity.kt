/*
 * Collects a mortgage's flat cost, first payment, yearly rate, term, other monthly payments, type
 * and first payment date, and saves them in the default Realm. Every text watcher and spinner
 * listener calls showResult. showResult parses all fields again from the widgets, so no parsed
 * values are kept between edits. It then shows or hides the results card through showCards and
 * hideCards, which share the outAnimationRun flag with the out animation's listener.
 * addAndConfirmMortgage repeats the same parsing and marks each invalid field. Only when no check
 * fails does it write one MortgagesDB object in a transaction and finish; the date picker's choice
 * in dateTime becomes the stored start date.
 */
package ru.fenviro.mortgagecalc.ui.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.realm.Realm
import java.text.DecimalFormat
import java.util.Calendar
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlinx.android.synthetic.main.activity_mortgage_add.*
import ru.fenviro.mortgagecalc.R
import ru.fenviro.mortgagecalc.model.MortgagesDB

/**
 * Создается ипотека
 */
class MortgageAddActivity : AppCompatActivity() {
    /**
     * Built once in onCreate and shown whenever the first payment date field is clicked.
     */
    var datePickerDialog: DatePickerDialog? = null
    /**
     * True from the start to the end of the out animation, when the card is still VISIBLE but on
     * its way out; showCards and hideCards read it to tell that state from a fully shown card.
     */
    var outAnimationRun = false

    /**
     * Both animations are loaded in onCreate before addListeners runs, because listener callbacks
     * reach showCards and hideCards, which use them.
     */
    private lateinit var animationCardIn : Animation
    private lateinit var animationCardOut : Animation

    /**
     * Starts as the moment the screen was created; if no date is picked, that moment, time of day
     * included, is what gets stored as the start date.
     */
    private var dateTime = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mortgage_add)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.create_new_mortgage))

        animationCardIn = AnimationUtils.loadAnimation(this, R.anim.card_in)
        animationCardOut = AnimationUtils.loadAnimation(this, R.anim.card_out)

        val mortageTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.add_mortgage_mortgage_type, android.R.layout.simple_spinner_item)
        mortageTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerMortgageType.adapter = mortageTypeAdapter
        val periodAdapter = ArrayAdapter.createFromResource(this,
                R.array.add_mortgage_periods, android.R.layout.simple_spinner_item)
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerPeriod.adapter= periodAdapter

        // The dialog opens on the year, month and day held in dateTime when it is built.
        datePickerDialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener{
            override fun onDateSet(
                view: DatePicker?,
                year: Int,
                monthOfYear: Int,
                dayOfMonth: Int
            ) {
                // Only the date fields change; the time of day taken when dateTime was created
                // stays. monthOfYear is zero-based, as Calendar expects, so it passes through
                // unchanged.
                dateTime.set(year, monthOfYear, dayOfMonth)
                txtMortgageFirstPayDate.setText(DateFormat.format("dd MMMM yyyy", dateTime.time))
            }

        }, dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH))
        // Runs after the adapters and the dialog exist, since the listeners use them.
        addListeners()
    }

    /**
     * показать результат расчета
     */
    fun showResult() {
        // Keeping only digits removes the grouping separators added by addCustomTextWather, so "1
        // 500 000" becomes 1500000. Empty text, or more digits than a Long holds, gives 0.
        val flatCostStr = Regex("[^0-9]").replace(txtFlatCost.text.toString(), "")
        var flatCost = flatCostStr.toLongOrNull() ?: 0L
        val firstPayStr = Regex("[^0-9]").replace(txtFirstPay.text.toString(), "")
        var firstPay = firstPayStr.toLongOrNull() ?: 0L
        // Digits, dots and commas are kept, then commas become dots, so "7,5 %" parses as 7.5.
        // Text like "7.5.1" fails to parse and gives 0.0.
        val percentsStr = Regex(",").replace(Regex("[^0-9.,]").replace(txtPercents.text.toString(), ""), ".")
        var yearPercents = percentsStr.toDoubleOrNull() ?: 0.0
        val otherPaymentsStr = Regex("[^0-9]").replace(txtOtherpayments.text.toString(), "")
        var otherPayments = otherPaymentsStr.toLongOrNull() ?: 0L
        val periodStr = Regex("[^0-9]").replace(txtPeriod.text.toString(), "")
        var months = periodStr.toIntOrNull() ?: 0
        // The second entry of the periods array turns the number into years, so 20 becomes 240
        // months. Any other entry leaves it as months.
        if(spinnerPeriod.selectedItem.toString() ==  resources.getStringArray(R.array.add_mortgage_periods)[1]) {
            months*=12
        }
        // Annuity is assumed unless the second entry of the type array is selected.
        val isMortgageAnnuity = spinnerMortgageType.selectedItem.toString() != resources.getStringArray(R.array.add_mortgage_mortgage_type)[1]
        // The first payment's share of the cost, rounded to whole percent: 300000 of 1500000 shows
        // 20. The zero branch keeps the division from running on a zero cost.
        if(flatCost<=0) {
            txtFirstPayPercents.text = getString(R.string.percents, "0")
        } else {
            txtFirstPayPercents.text = getString(R.string.percents, (firstPay.toDouble()*100/flatCost.toDouble()).roundToLong().toString())
        }
        if(flatCost<=0 || firstPay < 0 || yearPercents<=0.0 || months <= 0) {
            hideCards()
        } else {
            // A first payment at or above the flat cost leaves no loan to calculate, so the cards
            // are hidden and not shown first.
            if(flatCost<=firstPay){
                hideCards()
                return
            }
            showCards()
            if(isMortgageAnnuity){ //аннуитет
                // Monthly rate as a fraction: 12 percent a year gives 0.01.
                val N = yearPercents/100/12
                val loan = (flatCost - firstPay).toDouble()
                txtEveryMonthPayment.text = getString(R.string.rub_month_mask,
                        DecimalFormat("#,###.00").format(loan * (N*(N+1).pow(months))/((N+1).pow(months)-1)))
                val payment = loan * (N*(N+1).pow(months))/((N+1).pow(months)-1)
                // The needed income is the payment divided by 0.49, plus the other monthly
                // payments, rounded: 88,849 gives about 181,324 before other payments are added.
                txtNeedSalary.text = getString(R.string.add_mortgage_need_salary, DecimalFormat("#,###").format(Math.round(payment*100/49 + otherPayments)))

            } else { //дифференцированный
                val loan = (flatCost - firstPay).toDouble()
                // The first month's payment is the principal share loan/months plus one month's
                // interest on the whole loan; the last term is multiplied by 0 and adds nothing.
                // With a loan of 1,200,000 over 120 months at 12 percent, that is 10,000 + 12,000
                // = 22,000.
                val firstMonthPayment = loan/months + loan*yearPercents/100/12 - loan/months * 0 * yearPercents/100/12
                txtEveryMonthPayment.text = getString(R.string.to_rub_month_mask,
                        DecimalFormat("#,###.00").format(firstMonthPayment))
                // The same income rule applied to the first month's payment: 22,000 gives about
                // 44,898 before other payments are added.
                txtNeedSalary.text = getString(R.string.add_mortgage_need_salary, DecimalFormat("#,###").format(Math.round(firstMonthPayment*100/49 + otherPayments)))
            }
        }
    }

    /**
     * отобразить расчет выплат
     */
    fun showCards() {
        // A card that is still playing its out animation counts as hidden, so the animation is
        // cancelled and the card stays shown.
        if(cardPayments.visibility == View.VISIBLE && !outAnimationRun) return
        // The flag is cleared first so a fade-out that is cut short is not treated as still
        // running.
        outAnimationRun = false
        animationCardOut.cancel()
        animationCardIn.cancel()
        // Visibility is set after both cancels. If cancelling the out animation runs its end
        // listener, which sets GONE, the card still ends up VISIBLE.
        cardPayments.visibility = View.VISIBLE
        cardPayments.startAnimation(animationCardIn)
    }

    /**
     * скрыть расчет выплат
     */
    fun hideCards() {
        // Returning while the card is gone or already fading out keeps each new keystroke from
        // restarting the fade.
        if(cardPayments.visibility == View.GONE || outAnimationRun) return
        animationCardIn.cancel()
        animationCardOut.cancel()
        // The listener is set again on every call and replaces the one set before.
        animationCardOut.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // The card leaves the layout only when the fade ends; until then it stays VISIBLE,
                // which is why showCards also checks the flag.
                cardPayments.visibility = View.GONE
                outAnimationRun = false
            }

            override fun onAnimationStart(animation: Animation?) {
                // The flag is set when the animation actually starts, not when startAnimation is
                // called.
                outAnimationRun = true
            }

        })
        cardPayments.startAnimation(animationCardOut)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the flag and stops both animations as the screen is destroyed.
        outAnimationRun = false
        animationCardIn.cancel()
        animationCardOut.cancel()
    }
    /**
     * The toolbar's up arrow acts as back. Every item returns true, so none falls through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return true
    }

    /**
     * добавляем интересующие события
     */
    private fun addListeners() {
        txtMortgageName.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Runs on every edit of the name, so the estimate is recomputed and the name error is
            // cleared as soon as the user types.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                showResult()
                inputMortgageName.error = null
            }
        })

        // The formatting watchers are added before the error-clearing ones. When one reformats
        // with setText, the other watchers on that field run again, so showResult runs once more
        // on text that parses to the same number.
        addCustomTextWather(txtFlatCost)
        addCustomTextWather(txtFirstPay)

        txtFlatCost.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                inputFlatCost.error = null
                showResult()
            }
        })
        txtFirstPay.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                inputFirstPay.error = null
                showResult()
            }
        })
        txtPercents.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                inputPercents.error = null
                showResult()
            }
        })
        txtPeriod.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                inputPeriod.error = null
                showResult()
            }
        })
        // Changing the term unit or the mortgage type changes the result without any text edit, so
        // both spinners recompute too.
        spinnerPeriod.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                showResult()
            }

        }
        spinnerMortgageType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                showResult()
            }

        }
        txtOtherpayments.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                inputOtherPayments.error = null
                showResult()
            }

        })
        txtMortgageFirstPayDate.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                datePickerDialog?.show()
            }
        })
        btnHelpType.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                AlertDialog.Builder(this@MortgageAddActivity)
                        .setMessage(R.string.mortgage_type_help).create().show()
            }
        })
        btnHelpOtherPayments.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                AlertDialog.Builder(this@MortgageAddActivity)
                        .setMessage(R.string.mortgage_other_payments_help).create().show()
            }
        })

        //обработчик нажатия кнопки "добавить ипотеку"
        btnAddMortgage.setOnClickListener(object : View.OnClickListener{
            // All validation and saving happen in addAndConfirmMortgage.
            override fun onClick(v: View?) {
                addAndConfirmMortgage()
            }

        })
    }

    /**
     * добавляем ипотеку (то бишь кнопка "Добавить ипотеку"
     */
    fun addAndConfirmMortgage() {
        // Same parsing as in showResult, so the saved values match the numbers on the results
        // card.
        val flatCostStr = Regex("[^0-9]").replace(txtFlatCost.text.toString(), "")
        var flatCost = flatCostStr.toLongOrNull() ?: 0L
        val firstPayStr = Regex("[^0-9]").replace(txtFirstPay.text.toString(), "")
        var firstPay = firstPayStr.toLongOrNull() ?: 0L
        val percentsStr = Regex(",").replace(Regex("[^0-9,.]").replace(txtPercents.text.toString(), ""), ".")
        var yearPercents = percentsStr.toDoubleOrNull() ?: 0.0
        val paymentsStr = Regex("[^0-9]").replace(txtOtherpayments.text.toString(), "")
        var otherPayments = paymentsStr.toLongOrNull() ?: 0L
        val periodStr = Regex("[^0-9]").replace(txtPeriod.text.toString(), "")
        var months = periodStr.toIntOrNull() ?: 0
        if(spinnerPeriod.selectedItem.toString() ==  resources.getStringArray(R.array.add_mortgage_periods)[1]) {
            months*=12
        }
        var mortgageNameStr = ""
        // Every check runs without returning early, so all invalid fields show their errors at
        // once.
        var hasError = false

        if(txtMortgageName.text.toString().isEmpty()) {
            inputMortgageName.error = getString(R.string.error_need_name)
            hasError = true
        } else {
            mortgageNameStr = txtMortgageName.text.toString()
        }
        if(flatCost<=0) {
            inputFlatCost.error = getString(R.string.error_empty_flat_cost)
            hasError = true
        }
        // A first payment equal to or above the cost is rejected, the same case in which
        // showResult hides the card.
        if(firstPay < 0 || firstPay >= flatCost) {
            inputFirstPay.error = getString(R.string.error_first_pay)
            hasError = true
        }
        // The yearly rate must be above 0 and below 100 percent.
        if(yearPercents <= 0 || yearPercents >= 100) {
            inputPercents.error = getString(R.string.error_percents)
            hasError = true
        }
        if(months <= 0) {
            inputPeriod.error = getString(R.string.error_months)
            hasError = true
        }
        if(otherPayments <0) {
            inputOtherPayments.error = getString(R.string.error_other_mortgages)
            hasError = true
        }
        // Nothing is written to Realm while any field has an error.
        if(hasError) return

        // при успехе добавляем ипотеку
        val realm = Realm.getDefaultInstance()
        // The insert happens between beginTransaction and commitTransaction, which Realm requires
        // for writes.
        realm.beginTransaction()
        val newMortgage = MortgagesDB()
        newMortgage.firstPay = firstPay
        newMortgage.flatCost = flatCost
        // The same type test as in showResult: annuity unless the second type entry is selected.
        newMortgage.mortgageAnnuity = spinnerMortgageType.selectedItem.toString() != resources.getStringArray(R.array.add_mortgage_mortgage_type)[1]
        newMortgage.mortgageMonths = months
        newMortgage.mortgagePercents = yearPercents
        newMortgage.name = mortgageNameStr
        newMortgage.otherMortgages = otherPayments
        // The date picked in the dialog, or the screen's creation time if none was picked, as
        // epoch milliseconds.
        newMortgage.startDate = dateTime.timeInMillis
        realm.insert(newMortgage)
        realm.commitTransaction()
        // The instance is closed after the commit, then the screen finishes and returns to the
        // previous one.
        realm.close()
        finish()
    }

    fun addCustomTextWather(editText: EditText) {
        // Groups thousands with the locale's grouping separator and shows no decimals.
        var formatter = DecimalFormat("#,###")
        editText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(editable: Editable) {
                // The watcher removes itself so that its own setText does not call it again.
                editText.removeTextChangedListener(this)
                try {
                    // Read after the keystroke, so oldLen is the length of the edited but not yet
                    // reformatted text.
                    var oldLen = editText.text.length
                    var inilial = editable.toString()

                    // Existing separators are removed before parsing. Empty text makes parse
                    // throw, the empty catch leaves the field as it is, and the watcher is still
                    // added back.
                    inilial = inilial.replace(formatter.decimalFormatSymbols.groupingSeparator.toString(), "")
                    val n = formatter.parse(inilial)
                    var cp = editText.selectionStart
                    editText.setText(formatter.format(n))
                    var newLen = editText.text.length
                    // The caret moves by the change in length. Typing "7" at the end of "123 456"
                    // gives "123 4567" with the caret at 8; after reformatting to "1 234 567" the
                    // length grows by one, so the caret goes to 9, still at the end.
                    var sel = cp+(newLen-oldLen)
                    if(sel>0&&sel<=editText.text.length) {
                        editText.setSelection(cp+(newLen-oldLen))
                    } else {
                        // When the shifted position is 0 or less, or past the end, the caret goes
                        // one place before the end.
                        editText.setSelection(editText.text.length - 1)
                    }
                } catch(e: Exception) {}
                // The watcher is added back once the reformatting is done, so later keystrokes are
                // formatted too.
                editText.addTextChangedListener(this)
            }

            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }
        })
    }

}
