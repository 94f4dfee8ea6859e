package quavinor.phoenix.api.query;
