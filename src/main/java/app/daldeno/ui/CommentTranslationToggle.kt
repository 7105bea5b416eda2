/*
 * Flips a comment's translation into lang through app.translations, showing any message it reports
 * as a toast.
 */
package app.daldeno.ui

import app.daldeno.engine.Comment

internal suspend fun toggleCommentTranslation(app: AppState, comment: Comment, lang: String) {
    app.translations.toggle(app.platform, comment.id, comment.text, lang) { app.toast(it) }
}
