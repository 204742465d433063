package app.git

/** The files one analyzer run checks. */
data class RunRequest(val inputs: List<DiffInput>)
