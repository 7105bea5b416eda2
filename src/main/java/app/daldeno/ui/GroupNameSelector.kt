/*
 * Returns the name of each group it receives as text.
 */
package app.daldeno.ui

import app.daldeno.data.SubGroup

object GroupNameSelector : Function1<SubGroup, CharSequence> {
    override fun invoke(it: SubGroup): CharSequence {
        return it.name
    }
}
