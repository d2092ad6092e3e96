/*
 * Shows the PDF reading layout and, when created, parses the launching intent's "url" extra into a
 * Uri.
 */
package cn.valsavel.gjoamobile.functions.web;

import android.net.Uri;
import android.os.Bundle;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.utils.baseactivity.GJBaseActivity;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_pdf_read_view)
public class VPPDFReadActivity extends GJBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String urlStr = getIntent().getStringExtra("url");

        // Uri.parse throws NullPointerException if the "url" extra is missing.
        Uri uri = Uri.parse(urlStr);
    }
}
