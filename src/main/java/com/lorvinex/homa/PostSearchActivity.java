/*
 * Searches LP posts of the current area by name, local code and GIS code, and returns the tapped
 * post's id to the caller as the LPPostId extra with RESULT_OK. Each click on Search builds a LIKE
 * filter from the non-empty fields and queries Tbl_LPPost ordered by name. It then creates the
 * list adapter on the first search or swaps its cursor on later ones.
 */
package com.lorvinex.homa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.homa.Adapters.LPPostAdapter;
import com.lorvinex.taclibrary.Adapters.ViewHolder;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;
import com.lorvinex.taclibrary.Helpers.DialogBox;
import com.lorvinex.taclibrary.Helpers.Strings;

public class PostSearchActivity extends AppCompatActivity {
    Context mContext = null;

    String mGuid = "";
    int mStepNumber = 0;
    long mMPFeederId = 0;
    long mMPCloserTypeId = 0;
    long mMPFeederKeyId = 0;

    EditText txtLPPostName;
    EditText txtLocalCode;
    EditText txtGISCode;
    Button btnSearch;
    RecyclerView lstLPPosts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_search);

        setFinishOnTouchOutside(false);

        this.mContext = this;

        txtLPPostName = findViewById(R.id.txtLPPostName);
        txtLocalCode = findViewById(R.id.txtLocalCode);
        txtGISCode = findViewById(R.id.txtGISCode);
        btnSearch = findViewById(R.id.btnSearch);
        lstLPPosts = findViewById(R.id.lstLPPosts);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoSearch();
            }
        });
    }

    private void DoSearch() {
        String lWhere = "";
        try {
            String lPostName = txtLPPostName.getText().toString();
            String lLocalCode = txtLocalCode.getText().toString();
            String lGISCode = txtGISCode.getText().toString();

            // All three inputs, including the name, pass through GetNumericValue before being used
            // as filters.
            lPostName = Strings.GetNumericValue(lPostName);
            lLocalCode = Strings.GetNumericValue(lLocalCode);
            lGISCode = Strings.GetNumericValue(lGISCode);

            // Each non-empty field adds its own clause with quotes doubled. For example, local
            // code "12" adds " AND LocalCode like '%12%'". With all fields empty, every post of
            // the area is listed.
            if (!lPostName.isEmpty()) {
                lWhere += " AND LPPostName like '%" + lPostName.replace("'", "''") + "%'";
            }

            if (!lLocalCode.isEmpty()) {
                lWhere += " AND LocalCode like '%" + lLocalCode.replace("'", "''") + "%'";
            }

            if (!lGISCode.isEmpty()) {
                lWhere += " AND LPPostCode like '%" + lGISCode.replace("'", "''") + "%'";
            }
            // lWhere is appended directly after the AreaId condition, which is why each clause
            // starts with " AND".
            String lSQL = String.format("SELECT * FROM Tbl_LPPost WHERE AreaId = '%s'%s ORDER BY LPPostName", CStatus.AreaId, lWhere);
            Cursor lCr = DatabaseHelper.ExecSQl(lSQL);

            // The adapter is created once with the click handler. Later searches only replace its
            // cursor and refresh the list.
            LPPostAdapter lPostAdapter = (LPPostAdapter) lstLPPosts.getAdapter();
            if (lPostAdapter == null) {
                lPostAdapter = new LPPostAdapter(lCr);
                lPostAdapter.setOnItemClickListener(new ViewHolder.OnItemClickListener() {
                    @Override
                    public void OnItemClick(long aPkId) {
                        ApplySelectedLPPost(aPkId);
                    }

                    // Only the id-only callback is used; this overload does nothing.
                    @Override
                    public void OnItemClick(long aPkId, String aGuid) {
                    }
                });
                lstLPPosts.setAdapter(lPostAdapter);
            } else {
                lPostAdapter.changeCursor(lCr);
                lPostAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            DialogBox.ShowError(mContext, ex.getMessage());
        }
    }

    /**
     * Returns the chosen post's primary key and closes the search screen.
     */
    private void ApplySelectedLPPost(long aPkId) {
        Intent lIntent = new Intent();
        lIntent.putExtra("LPPostId", aPkId);

        setResult(Activity.RESULT_OK, lIntent);
        finish();
    }


}
