/*
 * Form for editing a link's name, URL and description: validateUrl checks a URL against a pattern
 * that requires a scheme, and onSave adds an http scheme to a URL that has none.
 */
package com.belmemex.models.standard.forms.Link;

import com.belmemex.forms.UIEdit;
import com.belmemex.forms.UIForm;
import com.belmemex.forms.UILabel;
import com.belmemex.forms.UITextArea;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditLinkForm extends UIForm {
    private UILabel label1;
    private UIEdit nameControl;
    private UILabel label2;
    private UIEdit urlControl;
    private UILabel label3;
    private UITextArea descrControl;

    public boolean validateUrl(String url) {
        String regexp = "(^((ftp|http|https):)/{0,2}[a-zA-Z0-9-]+(\\.[a-zA-Z0-9;/?:@&=+$\\-_!~*'()%]+)*\\.[a-zA-Z0-9-]+(/[a-zA-Z0-9;/?:@&=+$\\-_!~*'()%.]*)?/?$)";

        // Get a Pattern object
        Pattern p = Pattern.compile(regexp);

        // Now create matcher object.
        Matcher m = p.matcher(url);

        return m.matches();
    }

    public void onSave() {
        if (!urlControl.getValue().toString().startsWith("http://") &&
            !urlControl.getValue().toString().startsWith("https://") &&
            !urlControl.getValue().toString().startsWith("ftp://")) {
            urlControl.setValue("http://" + urlControl.getValue().toString());
        }
    }
}
