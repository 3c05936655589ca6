package io.norvero.blockchain.solana.anchor.idl.v2

/*
  Structs are Anchor instructions, accounts, events, types

  [{
    "name": "increment",
    "docs": [],
    "discriminator": [ ... ]
  }]

*/
