package app.dorvavio.homeapp

import androidx.compose.runtime.Composable

/** This machine's directory: [groups] yields the groups to show. */
class LocalDirectory(val groups: @Composable () -> List<DirGroupView>)
