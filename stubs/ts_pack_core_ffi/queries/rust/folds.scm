; Stand-in fold query for Rust, written for the parser repository stand-in.
[
  (function_item)
  (impl_item)
  (trait_item)
  (struct_item)
  (enum_item)
  (mod_item)
  (block)
  (match_block)
  (use_list)
] @fold
