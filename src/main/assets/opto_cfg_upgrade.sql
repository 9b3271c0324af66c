CREATE INDEX IF NOT EXISTS AllowedCardSchemeByScheme ON AllowedCardScheme (CardSchemeId, MerchantDepartmentId);
CREATE INDEX IF NOT EXISTS ProductConfigurationByScheme ON IssuerIdentificationNumberRangeProductConfiguration (CardSchemeId, CardCollectionId);
CREATE INDEX IF NOT EXISTS SchemeConfigurationByScheme ON IssuerIdentificationNumberRangeSchemeConfiguration (CardSchemeId, CardCollectionId);
CREATE INDEX IF NOT EXISTS UserDepartmentByUser ON PaymentChannelUserStoreDepartment (PaymentChannelUserId);
CREATE INDEX IF NOT EXISTS TerminalActionCodeByRid ON TerminalActionCode (EnvironmentId, RegisteredIdentifierId);
CREATE INDEX IF NOT EXISTS AidCurrencyByRid ON ApplicationIdentifierCurrency (RegisteredIdentifierId);
