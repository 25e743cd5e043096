; Stand-in indent query for Rust, written for the parser repository stand-in.
[
  (block)
  (declaration_list)
  (field_declaration_list)
  (enum_variant_list)
  (match_block)
  (arguments)
  (parameters)
] @indent

"}" @outdent
