/*
 * Lists each Token-2022 extension type with the numeric id used as the TLV type, whether it
 * belongs on a mint or a token account, and its data size in bytes. decode maps a raw id read from
 * account data back to an entry.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

/**
 * accountSize is 0 both for entries that carry no data and for the two flagged
 * accountSizeVariable, whose size is not fixed.
 */
enum class ExtensionDescriptor (
    val id: Int,
    val placement: ExtensionPlacement,
    val accountSize: Int,
    val accountSizeVariable: Boolean = false
) {
    UNINITIALZIED(0, ExtensionPlacement.NONE, 0),
    TRANSFER_FEE_CONFIG(1, ExtensionPlacement.MINT, 108),
    TRANSFER_FEE_AMOUNT(2, ExtensionPlacement.ACCOUNT, 8),
    MINT_CLOSE_AUTHORITY(3, ExtensionPlacement.MINT, 32),
    CONFIDENTIAL_TRANSFER_MINT(4, ExtensionPlacement.MINT, 0, true), // variable
    CONFIDENTIAL_TRANSFER_ACCOUNT(5, ExtensionPlacement.ACCOUNT, 286),
    DEFAULT_ACCOUNT_STATE(6, ExtensionPlacement.MINT, 1),
    IMMUTABLE_OWNER(7, ExtensionPlacement.ACCOUNT, 0),
    MEMO_TRANSFER(8, ExtensionPlacement.ACCOUNT, 1),
    NON_TRANSFERABLE(9, ExtensionPlacement.MINT, 0),
    INTEREST_BEARING_CONFIG(10, ExtensionPlacement.MINT, 52),
    CPI_GUARD(11, ExtensionPlacement.ACCOUNT, 1),
    PERMANENT_DELEGATE(12, ExtensionPlacement.MINT, 32),
    NON_TRANSFERABLE_ACCOUNT(13, ExtensionPlacement.ACCOUNT, 0),
    TRANSFER_HOOK(14, ExtensionPlacement.MINT, 64),
    TRANSFER_HOOK_ACCOUNT(15, ExtensionPlacement.ACCOUNT, 1),
    CONFIDENTIAL_TRANSFER_FEE_CONFIG(16, ExtensionPlacement.MINT, 0),
    CONFIDENTIAL_TRANSFER_FEE_AMOUNT(17, ExtensionPlacement.ACCOUNT, 0),
    METADATA_POINTER(18, ExtensionPlacement.MINT, 64),
    TOKEN_METADATA(19, ExtensionPlacement.MINT, 0, true), // variable
    GROUP_POINTER(20, ExtensionPlacement.MINT, 64),
    TOKEN_GROUP(21, ExtensionPlacement.MINT, 0),
    GROUP_MEMBER_POINTER(22, ExtensionPlacement.MINT, 64),
    TOKEN_GROUP_MEMBER(23, ExtensionPlacement.MINT, 0),

    /**
     * Id 1000 lies outside 0..23, so decode returns this entry only for that exact raw value.
     */
    UNKNOWN_EXTENSION_PLACEHOLDER(1000, ExtensionPlacement.NONE, 0),
    ;

    enum class ExtensionPlacement {
        NONE, MINT, ACCOUNT
    }

    companion object {
        /**
         * Linear scan over entries. An id matching no entry, such as 24, returns null, which
         * ExtensionTLVCodec turns into an UnknownExtension.
         */
        fun decode(value: Int): ExtensionDescriptor? {
            return entries.firstOrNull { it.id == value }
        }
    }
}
