/*
 * Builds an information screen that renders the feature list string resource as HTML with bullets
 * and fills optional contact lines. The contact lines come from string resources looked up by name
 * at runtime. Two button handlers close the screen or send a debug report through Server.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms_1014.R;

public class InfoPanelActivity extends Activity {
    private TextView developer;
	private TextView website;
	private TextView email;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        developer = (TextView) findViewById(R.id.info_developer);
        website = (TextView) findViewById(R.id.info_website);
        email = (TextView) findViewById(R.id.info_email);
        
        // Display the list of features
        
        String html = "<h1>" + getString(R.string.feature_application_features) + ":</h1>";
        // Tracks how deeply nested the current line is inside ul tags, so that the bullet style
        // can depend on the depth.
        int ul_level = 0;
        // do some formatting
        String features = this.getString(R.string.app_feature_list);
        // Placing every list tag on its own line lets the split below yield bare "<ul>" and
        // "</ul>" lines, which the depth counter can then match after trimming.
        features = features.replace("<ul>", "\n<ul>\n");
        features = features.replace("</ul>", "\n</ul>\n");
        // convert to HTML
        for (String item: features.split("\n")) {
            // The depth changes before the current line is rewritten. Items inside the first list
            // (level 1) get a filled bullet, and items inside a nested list (level 2) get two
            // non-breaking spaces and a hollow bullet.
            if (item.trim().equals("<ul>"))
                ul_level += 1;
            if (item.trim().equals("</ul>"))
                ul_level -= 1;
            // Each closing item tag becomes a line break, so every item ends on its own line in
            // the rendered text.
            item = item.replace("</li>", "<br>");
            if (ul_level <= 1)
                item = item.replace("<li>", " &#8226; ");
            else
                item = item.replace("<li>", "&nbsp;&nbsp;&#9702; ");
            html += item;
        }
        
        TextView feature_list = (TextView) findViewById(R.id.features);
        feature_list.setText(Html.fromHtml(html));
        
        // Display contact information
        
        set(developer, "Developer:", "client_info_developer");
        set(website, "Website:", "client_info_website");
        set(email, "Email:", "client_info_email");
    }
    
    /**
     * Resolves a string resource by its name. An id of 0 means no such resource exists, and the
     * view is then left untouched. An existing but empty string clears the view; otherwise the
     * view shows the label, a space and the value.
     */
    private void set(TextView textView, String before, String name) {
    	int id = getResources().getIdentifier(name, "string", getPackageName());
    	if (id != 0) {
    		String text = getString(id);
			if ((text != null) && (text.length() > 0))
				textView.setText(before + " " + text);
			else
				textView.setText("");
    	} 
    }

	public void onOk(View view) {
		finish();
	}
    
	public void onSendDebugInformation(View view) {
		Server.sendCrashreport(new Exception("onSendDebugInformation"), true);
		Toast.makeText(this, "Debug information sent, thank you.", Toast.LENGTH_SHORT).show();
	}
}
