package com.zenvetia.emailsignaturecomponent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;

import java.util.ArrayList;

/**
 * Adds a card from an e-mail signature: the pasted or typed text goes to the recogniser's
 * signature parser, and the result (a kernel result, the recognition language and the text)
 * goes back to the caller, which opens the card editor with it.
 */
public class EmailSignatureMain extends Activity {

    private static final int RESULT_BUFFER_SIZE = 2048;

    private EditText mEditTextSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emailsignature);

        TextView textViewHint = findViewById(R.id.textView_SignatureHint);
        textViewHint.setVisibility(getIntent().getBooleanExtra(ESDefine.Pref.INTNET_ID_IS_FIRST_OPEN, false) ? View.VISIBLE : View.GONE);

        mEditTextSignature = findViewById(R.id.editText_Signature);
        Button buttonRecognize = findViewById(R.id.button_Recognize);
        buttonRecognize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recognize();
            }
        });
    }

    private void recognize() {
        String signature = mEditTextSignature.getText().toString().trim();
        if (signature.length() == 0) {
            Toast.makeText(this, R.string.Tip_es_no_signature, Toast.LENGTH_SHORT).show();
            return;
        }

        char[] text = new char[RESULT_BUFFER_SIZE];
        signature.getChars(0, Math.min(signature.length(), RESULT_BUFFER_SIZE - 1), text, 0);
        char[] result = new char[RESULT_BUFFER_SIZE];
        JNISDK.ParsingSignature(text, result);

        ArrayList<Byte> languages = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(this);
        byte language = languages.isEmpty() ? 0 : languages.get(0);

        Intent data = new Intent();
        // An empty result (first char 0) still opens the editor, with the text kept as a note.
        data.putExtra(ESDefine.Pref.JUDGECODEID, result[0] != 0 ? 0 : 1);
        data.putExtra("LANGUAGE", language);
        data.putExtra(ESDefine.Pref.IDENTRESULT, result[0] != 0 ? result : new char[0]);
        data.putExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING, signature);
        setResult(RESULT_OK, data);
        finish();
    }
}
