; Stand-in indent query for Python, written for the parser repository stand-in.
[
  (function_definition)
  (class_definition)
  (if_statement)
  (for_statement)
  (while_statement)
  (try_statement)
  (with_statement)
] @indent

[
  (return_statement)
  (pass_statement)
  (break_statement)
  (continue_statement)
] @outdent
