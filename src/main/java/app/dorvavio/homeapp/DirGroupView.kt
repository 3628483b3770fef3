package app.dorvavio.homeapp

// Titled group of directory lines.
data class DirGroupView(val title: String, val lines: List<DirLineView>)
