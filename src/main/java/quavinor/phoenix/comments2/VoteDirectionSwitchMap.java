package quavinor.phoenix.comments2;
