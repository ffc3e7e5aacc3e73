{
/* Hook code inserted by the agent. Each template catches its own failures; the hook code ends
   with what the transformer appends (e.g. the rethrow of a catch), so it stays last and reachable. */
{{hook}}
}
