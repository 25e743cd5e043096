; Stand-in fold query for Python, written for the parser repository stand-in.
[
  (function_definition)
  (class_definition)
  (if_statement)
  (for_statement)
  (while_statement)
  (try_statement)
  (with_statement)
  (match_statement)
  (dictionary)
  (list)
] @fold
