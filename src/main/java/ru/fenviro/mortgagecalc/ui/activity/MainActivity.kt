/*
 * Lists the stored mortgages and lets the user add one with the floating button, open one with a
 * tap, or delete one with a long press after a yes/no dialog. The adapter starts empty and
 * updateMortgagesList fills it from the default Realm. The list is reloaded on every resume and
 * after each deletion. Each resume also schedules the repeating notification.
 */
package ru.fenviro.mortgagecalc.ui.activity

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_main.*

import ru.fenviro.mortgagecalc.R
import ru.fenviro.mortgagecalc.model.MortgageExtraDB
import ru.fenviro.mortgagecalc.model.MortgagesDB
import ru.fenviro.mortgagecalc.notification.Notification
import ru.fenviro.mortgagecalc.ui.adapter.MortgagesListAdapter

class MainActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.app_name)

        fabAddMortgage.setOnClickListener {
            startActivity(Intent(this, MortgageAddActivity::class.java))
        }

        recyclerMortgages.setHasFixedSize(true)
        recyclerMortgages.layoutManager = LinearLayoutManager(this)
        // The callback receives the chosen mortgage and whether the press was long, so one handler
        // covers both opening and deleting.
        recyclerMortgages.adapter = MortgagesListAdapter(arrayListOf()) { mortgage, longClick ->
            if(longClick)
            {
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.main_delete, mortgage.name))
                    .setPositiveButton(R.string.yes) { dialog, _ ->
                        mortgage.run {
                            Realm.getDefaultInstance().let { realmDB ->
                                realmDB.beginTransaction()
                                // The mortgage's extra records, matched by mortgageId, are removed
                                // in the same transaction as the mortgage itself, so one commit
                                // drops both.
                                realmDB.where(MortgageExtraDB::class.java).equalTo(MortgageExtraDB::mortgageId.name, id).findAll()?.deleteAllFromRealm()
                                realmDB.where(MortgagesDB::class.java).equalTo(MortgagesDB::id.name, id).findFirst()?.deleteFromRealm()
                                realmDB.commitTransaction()
                                realmDB.close()

                                // The reload runs after the commit so the deleted row leaves the
                                // list.
                                updateMortgagesList()
                            }
                        }

                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.no) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            }
            else
            {
                // Open selected mortgage
                Bundle().apply { putString(MortgagePaymentsActivity.MORTGAGE_ID, mortgage.id) }.also { bundle ->
                    startActivity(Intent(this, MortgagePaymentsActivity::class.java).apply { putExtras(bundle) })
                }
            }
        }
    }

    override fun onResume()
    {
        super.onResume()
        // Reloading here picks up a mortgage saved in MortgageAddActivity once the user comes back
        // to this screen.
        updateMortgagesList()
        Notification.instance.sheduleRepeatingNotification(this)
    }

    fun updateMortgagesList()
    {
        // Every MortgagesDB row is read with no filter or sort.
        val result = Realm.getDefaultInstance().where(MortgagesDB::class.java).findAll()
        (recyclerMortgages.adapter as MortgagesListAdapter).items = result.toMutableList() as ArrayList<MortgagesDB>
        // The whole item list was replaced, so every row is redrawn.
        recyclerMortgages.adapter!!.notifyDataSetChanged()
    }
}
