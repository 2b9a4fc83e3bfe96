/*
 * Lets the user draw a signature and type a name, optionally prefilled from an earlier image and
 * name. Save hands both to the DetailsFragment that opened this screen, then closes it through the
 * hosting activity. An edited flag is set by the first stroke or the first text change and is
 * never reset. goBack uses that flag to ask before changes are discarded. The pad's signed and
 * clear callbacks turn the save and clear buttons on and off.
 */
package it.startit.fleet2track;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.gcacace.signaturepad.views.SignaturePad;

import it.startit.fleet2track.util.Functions;

public class SignatureFragment extends Fragment {


    private SignaturePad mSignaturePad;
    private Button mSaveButton;
    private Button mClearButton;
    private FragmentChangeActivity mParent;
    /**
     * Once true it stays true for the life of the fragment; goBack reads it to decide whether to
     * confirm before closing.
     */
    private boolean edited = false;
    private EditText editSignatureName;
    private final DetailsFragment mDetailsFragment;
    private final Bitmap oldImage;
    private final String name;

    public SignatureFragment(DetailsFragment fragment, Bitmap oldImage, String name){
        mDetailsFragment = fragment;
        this.oldImage = oldImage;
        this.name =name;
        // Because the data comes through the constructor and not a Bundle, the retained instance
        // keeps these final fields across configuration changes.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mParent = (FragmentChangeActivity) this.getActivity();
        View root = inflater.inflate(R.layout.fragment_signature, container, false);
        setHasOptionsMenu(true);
        mSignaturePad = root.findViewById(R.id.signature_pad);
        // The callbacks read the button fields when they run, not when they are registered, so the
        // lookups below must be done before anything can trigger them.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                if(!edited) {
                    edited = true;
                }
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton = root.findViewById(R.id.clear_button);
        mSaveButton = root.findViewById(R.id.save_button);

        editSignatureName = root.findViewById(R.id.txtSignatureName);
        // The prefill happens before the text watcher is attached at the next step, so filling in
        // the old name does not count as an edit.
        if(name!=null)
            editSignatureName.setText(name);
        if(oldImage!=null)
            mSignaturePad.setSignatureBitmap(oldImage);
        editSignatureName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(!edited) {
                    edited = true;
                    // Only the first change matters for the flag, so the watcher removes itself
                    // and later typing does no more work.
                    editSignatureName.removeTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Clearing asks for confirmation first, and the pad is cleared only on confirm; cancel
        // just closes the dialog.
        mClearButton.setOnClickListener(view -> Functions.showDialog(mParent,
                mParent.getResources().getString(R.string.attenzione),
                mParent.getResources().getString(R.string.clear_pad_confirm),
                mParent.getResources().getString(R.string.conferma),
                (dialog,action) -> {
                    dialog.dismiss();
                    mSignaturePad.clear();
                },
                mParent.getResources().getString(R.string.cancel),
                (dialog,action) -> dialog.dismiss()
                ));

        mSaveButton.setOnClickListener(view -> {
            // The current drawing and the text field's name are passed with a true flag to
            // SaveSignature. The screen is removed only after that call returns.
            Bitmap image = mSignaturePad.getTransparentSignatureBitmap(true);
            mDetailsFragment.SaveSignature(true, editSignatureName.getText().toString(), image);
            mParent.removeContent();
        });
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    public boolean goBack(){
        // When something was edited, the screen closes only if the user confirms in the dialog;
        // otherwise it closes at once. Either way it returns true.
        if(edited){
            Functions.showDialog(mParent,
                    mParent.getResources().getString(R.string.attenzione),
                    mParent.getResources().getString(R.string.lost_editing),
                    mParent.getResources().getString(R.string.conferma),
                    (dialog,action) -> {
                        dialog.dismiss();
                        mParent.removeContent();},
                    mParent.getResources().getString(R.string.cancel),
                    (dialog,action) -> dialog.dismiss()
            );
        }else{
            mParent.removeContent();
        }
        return true;
    }
}
