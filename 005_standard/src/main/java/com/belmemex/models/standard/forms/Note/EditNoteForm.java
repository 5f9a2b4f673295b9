package com.belmemex.models.standard.forms.Note;

import com.belmemex.forms.UIForm;

/**
 * Edit form of a Note; its controls come from EditNoteForm.xml and need no handlers.
 */
public class EditNoteForm extends UIForm {
}
