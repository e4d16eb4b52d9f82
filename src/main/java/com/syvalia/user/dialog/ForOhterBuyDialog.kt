/*
 * Lets the user type, or pick from contacts, the phone number of another person to buy for, and
 * passes it to the registered Callbak once it is valid. The contacts icon asks for READ_CONTACTS
 * and, if granted, opens the system contact picker. onActivityResult then reads the picked contact
 * through getPhoneContacts and fills the number field. Touching outside does not close the dialog,
 * so the close icon and a valid confirm are the only ways out.
 */
package com.syvalia.user.dialog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import cn.sinata.xldutils.utils.isValidPhone
import cn.sinata.xldutils.utils.myToast
import com.syvalia.user.R
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.android.synthetic.main.dialog_help_ohter_buy.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 帮他人购买
 */
class ForOhterBuyDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_help_ohter_buy, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog);
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog!!.window.setLayout(matchParent, wrapContent);
        dialog!!.window.setGravity(Gravity.BOTTOM);
        dialog!!.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        iv_close.setOnClickListener { dismiss() }

        tv_ok.setOnClickListener {
            val str = et_phone.text.toString()
            // An invalid number shows a toast and returns early, so the dialog stays open and the
            // callback is not called.
            if (!str.isValidPhone()) return@setOnClickListener myToast("请输入正确的电话号码")
            // If no callback is set, a valid number just closes the dialog.
            callbak?.onOk(str)
            dismiss()
        }
        iv_contacts.setOnClickListener {
            RxPermissions(activity!!)
                    .request(Manifest.permission.READ_CONTACTS)
                    .subscribe { granted ->
                        if (granted) {
                            // The picker is started from the host activity with request code 1, so
                            // this fragment's onActivityResult runs only if that activity passes
                            // the result on.
                            activity?.startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1)
                        } else {
                            Toast.makeText(activity, "没有读取联系人权限", Toast.LENGTH_SHORT).show()
                        }
                    }
        }
    }

    private var callbak: Callbak? = null
    fun setCallbak(callbak: Callbak) {
        this.callbak = callbak
    }

    interface Callbak {
        fun onOk(phone: String)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 返回码
        if (data != null && resultCode == Activity.RESULT_OK) {
            // 得到URI，是一个标识，记录联系人的位置
            val contactData = data.data
            val phones = getPhoneContacts(contactData)
            // Index 0 holds the contact name and index 1 the number; spaces are stripped before
            // filling the field. A contact without a number leaves the field as it was.
            if (phones.size > 1) {
                et_phone.setText(phones[1].replace(" ", ""))
                // Puts the text cursor after the last character of the filled number.
                et_phone.setSelection(et_phone.text.length)
            }
        }
    }

    /**
     * Returns the contact's display name, followed by its first phone number when it has one, so
     * the list holds one or two entries.
     */
    private fun getPhoneContacts(uri: Uri): ArrayList<String> {
        val contact = ArrayList<String>()
        // 得到ContentResolver对象
        val cr = activity!!.contentResolver
        // 取得电话本中开始一项的光标
        val cursor: Cursor = cr.query(uri, null, null, null, null)

        // The picked URI names a single contact, so only its first row is read for the name and
        // _ID.
        cursor.moveToFirst()
        // 取得联系人姓名
        val nameFieldColumnIndex = cursor
                .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
        val name = cursor.getString(nameFieldColumnIndex)
        contact.add(name)
        // 取得电话号码
        val ContactId = cursor.getString(cursor
                .getColumnIndex(ContactsContract.Contacts._ID))
        // Phone rows are looked up by that contact's _ID; only the first number is used, and a
        // contact without one adds none.
        val phone = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                arrayOf(ContactId), null)
        if (phone != null && phone.moveToFirst()) {
            val PhoneNumber = phone
                    .getString(phone
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            contact.add(PhoneNumber)
        }
        // Both cursors are closed before returning. The phone cursor is null-checked because
        // ContentResolver.query may return null.
        phone?.close()
        cursor.close()
        return contact
    }
}
